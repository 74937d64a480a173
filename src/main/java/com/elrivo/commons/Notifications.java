/*
 * Holds GENERIC_NOTIFICATION, a notification id of -1 usable as a NotificationManager key.
 */
package com.elrivo.commons;

public class Notifications 
{
	public static int GENERIC_NOTIFICATION = -1;
}
