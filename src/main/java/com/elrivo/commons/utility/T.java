package com.elrivo.commons.utility;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts: s for a short one, l for a long one.
 */
public class T
{
	public static void s(Context context, int resId)
	{
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void s(Context context, String text)
	{
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void l(Context context, int resId)
	{
		Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
	}
}
