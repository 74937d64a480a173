package com.elrivo.commons;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Base fragment that shows dialogs by tag, like ActivityBase.
 */
public class FragmentBase extends SherlockFragment
{
	/**
	 * Any fragment already under tag is removed in the same transaction that shows the new one.
	 */
	public void showDialog(DialogFragmentBase fragment, String tag)
    {
		// DialogFragment.show() will take care of adding the fragment
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(tag);
        if (prev != null) 
        {
            ft.remove(prev);
        }
        
        // Create and show the dialog.
        fragment.show(ft, tag);
    }
}
