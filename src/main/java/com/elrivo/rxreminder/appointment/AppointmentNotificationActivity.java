/*
 * Builds the status-bar notification for due appointments and hosts the screen it opens.
 * getPendingIntentForNotification puts the appointment ids and time into an intent for this
 * activity and wraps it in a PendingIntent. It then builds an auto-cancelling notification whose
 * count, sound, lights and vibration come from its arguments and the preferences. The two static
 * helpers build the same intent without the time extra, for starting the screen directly. The
 * activity itself only sets its title and layout.
 */
package com.elrivo.rxreminder.appointment;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.elrivo.commons.ActivityBase;
import com.elrivo.rxreminder.R;
import com.elrivo.rxreminder.commons.Preferences;

public class AppointmentNotificationActivity extends ActivityBase {
	
	/**
	 * Every notification uses this one request code. With FLAG_CANCEL_CURRENT, each new
	 * notification cancels the previous PendingIntent and carries fresh extras.
	 */
	public static final int REQUEST_CODE = 2381990;
	public static final String IDS = "com.elrivo.rxreminder.appointment.AppointmentNotificationActivity.IDS";
	public static final String TIME = "com.elrivo.rxreminder.appointment.AppointmentNotificationActivity.TIME";
	private static final String CLASS_NAME = AppointmentNotificationActivity.class.getName();
	
	

	/**
	 * Get notification for display
	 * @param c
	 * 	App context
	 * @param ids
	 *  Appointment ids
	 *  @param appointmentCount
	 *   Total appointment count
	 * @param dateTime
	 *  Appointment date and time
	 * @param notificationIcon
	 *  Status bar notification icon
	 * @param latestEvent
	 * 	The latest event to display
	 * @return
	 */
	public static Notification getPendingIntentForNotification(Context c, long[] ids, int appointmentCount, 
			String latestEvent, String title, long dateTime, int notificationIcon){

		Preferences p = new Preferences(c);
		
		Intent medicationIntent = new Intent(c, AppointmentNotificationActivity.class);
		medicationIntent.putExtra(AppointmentNotificationActivity.IDS, ids);
		medicationIntent.putExtra(AppointmentNotificationActivity.TIME, dateTime);
		// NEW_TASK allows starting this activity from a context that is not an activity.
		medicationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		PendingIntent pending = PendingIntent.getActivity(c, 
				AppointmentNotificationActivity.REQUEST_CODE, medicationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification = new Notification.Builder(c).setSmallIcon(notificationIcon).setTicker(title).setWhen(dateTime)
				.setContentTitle(latestEvent).setContentText(title).setContentIntent(pending).build();
		// Shows the passed total appointment count as the notification's number.
		notification.number = appointmentCount;
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;

		// Sound & vibrate
		if(p.getString("NOTIFICATION_SOUND_URI", "").compareTo("") != 0) {
			try {
				notification.sound = Uri.parse(p.getString("NOTIFICATION_SOUND_URI"));
			} catch(Exception e) {
				Log.e(CLASS_NAME, "Error parsing the notification sound uri.");
			}
			notification.defaults = notification.defaults | Notification.DEFAULT_LIGHTS;
		}
		else notification.defaults = notification.defaults | Notification.DEFAULT_SOUND
				| Notification.DEFAULT_LIGHTS;
		// The vibration pattern is always set: 0 ms wait, 100 ms vibrate, 100 ms pause, 300 ms
		// vibrate.
		notification.vibrate = new long[]{0, 100, 100, 300};

		return notification;
	}

	
	/**
	 * Launch this activity
	 * 
	 * @param activity
	 */
	public static void launchActivity(Activity activity, long[] ids) {
		Intent i = new Intent(activity, AppointmentNotificationActivity.class);
		i.putExtra(IDS, ids);
		activity.startActivity(i);
	}

	
	/**
	 * Get the intent that launches this activity
	 * 
	 * @param c
	 */
	public static Intent activityIntent(Context c, long[] ids) {
		// Unlike the notification intent, this one carries no TIME extra and sets no flags.
		Intent appointment = new Intent(c, AppointmentNotificationActivity.class);
		appointment.putExtra(AppointmentNotificationActivity.IDS, ids);
		return appointment;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.appointments);
		setContentView(R.layout.appointment_notification_activity_screen);
	}
}
