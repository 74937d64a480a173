package com.elrivo.commons;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Message dialog with a title and an OK button. The texts are in the arguments bundle.
 */
public class FAlertDialog extends DialogFragment
{
	private final static String Title = "Title";
	private final static String Message = "Message";

	public static FAlertDialog newInstance(String title, String message)
	{
		Bundle bundle = new Bundle();
		bundle.putString(Title, title);
		bundle.putString(Message, message);
		FAlertDialog dialog = new FAlertDialog();
		dialog.setArguments(bundle);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		return new AlertDialog.Builder(getActivity())
				.setTitle(args.getString(Title))
				.setMessage(args.getString(Message))
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
