/*
 * Maps each notification id to weak references to listeners and delivers a notification by calling
 * dispatchMessage on each live listener's Handler, on the raising thread. Registration appends, so
 * a listener registered twice for one id receives that notification twice. unRegisterListener
 * removes a listener from the lists of every id.
 */
package com.elrivo.commons;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class NotificationManager
{
	/**
	 * Weak references, so a listener collected without unregistering stops receiving; its entry
	 * stays in the list.
	 */
	private HashMap<Integer, List<WeakReference<NotificationListener>>>
	        _listeners = new HashMap<Integer, List<WeakReference<NotificationListener>>>();
	
	public void registerForNotification(Integer notification, NotificationListener listener)
	{
		WeakReference<NotificationListener> weakListener = 
				new WeakReference<NotificationListener>(listener);
		
		List<WeakReference<NotificationListener>> listeners = null;
		
		// A key mapped to null is treated like a missing key, and a fresh list is created.
		if(_listeners.containsKey(notification))
		{
			listeners = _listeners.get(notification);
		}
		
		if(listeners == null)
		{
			listeners = new ArrayList<WeakReference<NotificationListener>>();
			_listeners.put(notification, listeners);
		}
		
		listeners.add(weakListener);
	}
	
	public void unRegisterListener(NotificationListener listener)
	{
		Set<Integer> notifications =_listeners.keySet();
		
		List<WeakReference<NotificationListener>> listenersToBeRemoved = 
				new ArrayList<WeakReference<NotificationListener>>();
		
		for(Integer notification: notifications)
		{
			List<WeakReference<NotificationListener>> listeners = 
					_listeners.get(notification);
			
			// One scratch list is reused for each id. Matches are collected first because removing
			// from a list while iterating it throws ConcurrentModificationException.
			listenersToBeRemoved.clear();
			
			for(WeakReference<NotificationListener> weakListener: listeners)
			{
				NotificationListener tempListener = weakListener.get();
				
				// Matching uses equals on the referent, so a listener registered under several ids
				// is removed from each; emptied lists stay in the map.
				if(tempListener != null && tempListener.equals(listener))
				{
					listenersToBeRemoved.add(weakListener);
				}
			}
			
			for(WeakReference<NotificationListener> weakListener: listenersToBeRemoved)
			{
				listeners.remove(weakListener);
			}
		}
	}
	
	public void removeAllListeners()
	{
		// Drops every registration for every id.
		_listeners.clear();
	}

	public void raiseNotification(Integer notification)
	{
		if(_listeners.containsKey(notification))
		{
			final List<WeakReference<NotificationListener>> listeners = _listeners.get(notification);
			
			// A copy, so a handler may register or unregister listeners while this runs.
			for(WeakReference<NotificationListener> weakListener: new ArrayList<WeakReference<NotificationListener>>(listeners))
			{
				NotificationListener listener = weakListener.get();
				
				// A listener whose handler is null is skipped; the handler is fetched again for
				// the send.
				if(listener != null && listener.getNotificationHandler() != null)
				{
					Handler notificationHandler = listener.getNotificationHandler();					
					// The message's what field carries the notification id, so
					// GENERIC_NOTIFICATION gives what -1.
					Message message = Message.obtain(notificationHandler, notification);
					// dispatchMessage handles the message immediately on the current thread
					// instead of posting it to the handler's queue.
					notificationHandler.dispatchMessage(message);
				}
			}
		}
	}
}
