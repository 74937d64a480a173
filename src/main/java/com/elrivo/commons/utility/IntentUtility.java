package com.elrivo.commons.utility;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts other apps: the phone and the maps.
 */
public class IntentUtility
{
	/**
	 * Calls the number at once (CALL_PHONE permission).
	 */
	public static void callPhoneNumber(Context context, String number)
	{
		context.startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null)));
	}

	/**
	 * Opens the place in a maps app, labelled with its address, to get directions there.
	 */
	public static void directions(Context context, double latitude, double longitude, String address)
	{
		String point = latitude + "," + longitude;
		context.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("geo:" + point + "?q=" + point + "(" + Uri.encode(address) + ")")));
	}
}
