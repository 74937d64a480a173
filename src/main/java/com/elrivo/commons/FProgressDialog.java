package com.elrivo.commons;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * Indeterminate progress dialog. Title (may be null) and message are in the arguments bundle.
 */
public class FProgressDialog extends DialogFragmentBase
{
	private final static String Title = "Title";
	private final static String Message = "Message";

	public static FProgressDialog newInstance(String title, String message)
	{
		Bundle bundle = new Bundle();
		bundle.putString(Title, title);
		bundle.putString(Message, message);
		FProgressDialog dialog = new FProgressDialog();
		dialog.setArguments(bundle);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		if (args.getString(Title) != null)
		{
			dialog.setTitle(args.getString(Title));
		}
		dialog.setMessage(args.getString(Message));
		return dialog;
	}

	/**
	 * The support library of this build has no DialogFragment.dismissAllowingStateLoss: removes
	 * this dialog in a transaction allowed after the activity saved its state. Removing it
	 * dismisses the dialog (onDestroyView).
	 */
	public void dismissAllowingStateLoss()
	{
		getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
	}
}
