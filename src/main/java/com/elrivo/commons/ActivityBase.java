/*
 * Base activity that swaps fragments into a container view, shows dialog fragments under a tag and
 * closes itself from the action bar Home button. showFragment looks at what the container already
 * holds and then leaves it, replaces it, or first removes it and pops the back stack. Every
 * replacement goes through replaceFragment, which uses the fragment's class name as both tag and
 * back-stack name, so pops can address entries by class. The object read in onCreate is kept for
 * subclasses through getRetainedObject.
 */
package com.elrivo.commons;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

public class ActivityBase extends SherlockFragmentActivity 
{
	/**
	 * Value from getLastNonConfigurationInstance, read once in onCreate; null when the activity
	 * was not recreated with a retained object.
	 */
	private Object _retainedObject;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		_retainedObject = getLastNonConfigurationInstance();
	}
	
	protected Object getRetainedObject()
	{
		return _retainedObject;
	}
	
	/**
	 * The class name serves as both tag and back-stack entry name, which lets showFragment pop
	 * back to an entry by class.
	 */
	private void replaceFragment(Fragment fragment, int id, boolean blnAddToBackStack)
	{
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(id, fragment, fragment.getClass().getName());
		if (blnAddToBackStack)
			ft.addToBackStack(fragment.getClass().getName());
		ft.commit();
	}
	
	protected void showFragment(Fragment fragment, int id, 
            boolean addToBackStack, boolean popBackStack)
    {
		
		if(fragment != null)
		{
			Class<?> type = fragment.getClass();
			// Whatever fragment currently occupies the container, or null when it is empty.
			Fragment details = getSupportFragmentManager().findFragmentById(id);
			if (details == null) 
			{
				replaceFragment(fragment, id, addToBackStack);
			} else if (!details.equals(fragment)) 
			{
				// Nothing is committed when the container holds this very fragment, or a hidden
				// fragment of the requested class.
				if (!type.isInstance(details) || !details.isHidden()) 
				{
					// Same class but not added: it is simply replaced, and the back stack is not
					// popped.
					if (type.isInstance(details) && !details.isAdded())
					{
						replaceFragment(fragment, id, addToBackStack);
					}
					else
					{
						// Remaining cases are a different class, or the same class added and
						// visible. Only a different, added fragment is removed and popped, and the
						// new fragment replaces the old one in either case.
						if(popBackStack)
						{
							if (!type.isInstance(details) && details.isAdded()) 
							{
								FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
								ft.remove(details);
			                    // Flag 0 pops every back-stack entry above the one named after
			                    // details' class and keeps that entry; for example, a stack A, B,
			                    // C popped to B leaves A, B.
			                    getSupportFragmentManager().popBackStack(details.getClass().getName(),0);
			                    ft.commit();
							}	                    
						}
						
						replaceFragment(fragment, id, addToBackStack);	
					}
				}
			}
		}
    }
	
	public void showDialog(DialogFragmentBase fragment, String tag)
    {
		// DialogFragment.show() will take care of adding the fragment
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
        if (prev != null) 
        {
            ft.remove(prev);
        }
        
        // Create and show the dialog.
        fragment.show(ft, tag);
    }

@Override
public boolean onOptionsItemSelected(MenuItem item)
{
    switch (item.getItemId())
    {
        // Respond to the action bar's Up/Home button.
        case android.R.id.home:
            // Home closes this activity rather than navigating to a declared parent.
            finish();
            return true;
    }
    return super.onOptionsItemSelected(item);
}
}
