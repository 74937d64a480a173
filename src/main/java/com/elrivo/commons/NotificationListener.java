/*
 * Supplies the Handler that NotificationManager dispatches notification messages to.
 */
package com.elrivo.commons;

import android.os.Handler;

public interface NotificationListener 
{
	Handler getNotificationHandler();
}
