package com.elrivo.commons;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Base fragment that shows dialogs by tag through its ActivityBase host.
 */
public class FragmentBase extends SherlockFragment
{
	/**
	 * As ActivityBase.showDialog: any fragment already under tag is removed when the new one shows.
	 */
	public void showDialog(DialogFragmentBase fragment, String tag)
	{
		((ActivityBase) getActivity()).showDialog(fragment, tag);
	}
}
