/*
 * Base for dialog fragments that use the frameless Sherlock light dialog style and are retained
 * across configuration changes. Every instance shares one NotificationManager through a static
 * field, and helpers show an alert message or another dialog fragment. raiseNotification and
 * unRegisterForNotifications do nothing until setNotificationManager has supplied a manager.
 */
package com.elrivo.commons;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class DialogFragmentBase extends SherlockDialogFragment
{	
	/**
	 * Static, so one manager serves every subclass and instance; replacing it affects them all.
	 */
	private static NotificationManager _notificationManager = null;
	private Bundle _savedData;
	
	public static void setNotificationManager(NotificationManager notificationManager)
	{
		_notificationManager = notificationManager;
	}
	
	public NotificationManager getNotificationManager()
	{
		return _notificationManager;
	}

	/**
	 * The int is boxed to an Integer key, and NotificationManager matches keys by value.
	 */
	public void raiseNotification(int notification)
	{
		if(_notificationManager != null)
		{
			_notificationManager.raiseNotification(notification);
		}
	}
	
	protected void unRegisterForNotifications(NotificationListener listener)
	{
		if(_notificationManager != null)
		{
			_notificationManager.unRegisterListener(listener);
		}
	}

	public Bundle getSavedData() {
		return _savedData;
	}

	public void setSavedData(Bundle _savedData) {
		this._savedData = _savedData;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Called before super.onCreate so the instance is kept rather than recreated on a
		// configuration change.
		setRetainInstance(true); 
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_Sherlock_Light_Dialog);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Keeps a reference to the same Bundle the framework saves, not a copy, readable later
		// through getSavedData.
		_savedData = outState;
	}
	
	@Override
	public void onDestroyView() 
	{
	    Dialog dialog = getDialog();
	    
	    if (dialog != null)
	    {
	        // Clearing the dismiss message means the dialog's dismissal during view teardown is
	        // not reported back to the fragment as a dismiss.
	        dialog.setDismissMessage(null);
	    }
	    
	    super.onDestroyView();
	}
	
	public void showMessage(String message)
	{
		showMessage(message, "dialog");
	}
	
	public void showMessage(int messageId)
	{
		showMessage(getString(messageId), "dialog");
	}
	
	/**
	 * Unlike showDialog, this does not remove an existing fragment with the same tag; the alert's
	 * title is the app_name string.
	 */
	public void showMessage(String message, String tag)
	{
		DialogFragment newFragment = FAlertDialog
				.newInstance(getString(R.string.app_name), 
				message);
		newFragment.show(getFragmentManager(), tag);
	}
	
	/**
	 * Same logic as ActivityBase.showDialog, but on the fragment manager this fragment belongs to.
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
