/*
 * Handles the appointment alarm broadcast. It re-arms the next appointment alarm, then raises one
 * notification for the unattended appointments that fall between the last opened appointment
 * notification and the time of this alarm. getPendingIntent builds the broadcast that
 * ScheduleAppointmentAlarm hands to AlarmManager, and the alarm time travels in the TIME extra.
 * The LAST_APPOINTMENT_NOTIFICATION_OPENED_TIME preference is also read by AlarmInitReceiver.
 */
package com.elrivo.rxreminder.alarm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elrivo.rxreminder.commons.Preferences;

/**
 * Broadcast receiver for showing appointment alarms when the alarm set
 * triggers.
 */
public class AppointmentAlarmBroadcastReceiver extends BroadcastReceiver {
  // Constants
  private static final String CLASS_NAME = AppointmentAlarmBroadcastReceiver.class.getName();
  /**
   * Name of the extra key while sending alarm over Intent.
   */
  public static final String TIME = "com.elrivo.rxreminder.AppointmentAlarmBroadcastReceiver.TIME";

  /**
   * FLAG_CANCEL_CURRENT replaces an existing intent with the same request id and action, so the
   * TIME extra always holds the latest time. Extras play no part in PendingIntent matching, which
   * is why a time of 0 is enough for cancelling.
   */
  public static PendingIntent getPendingIntent(int requestId, Context context, long alarmDateTime) {
    Intent i = new Intent("com.elrivo.rxreminder.SHOW_APPOINTMENT_DETAIL");
    i.putExtra(TIME, alarmDateTime);
    return PendingIntent.getBroadcast(context, requestId, i, PendingIntent.FLAG_CANCEL_CURRENT);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      Log.i(CLASS_NAME, "Appointment alarm broadcast received.");
      // The next alarm is re-armed before any notification work, so it is still set if the steps
      // below throw.
      ScheduleAppointmentAlarm.scheduleNextAlarm(context);
      if (context.getContentResolver() == null) {
        Log.i(CLASS_NAME, "Content resolver not available to raise notifications.");
      } else {
        Preferences preferences = new Preferences(context);
        long alarmDateTime = intent.getExtras().getLong(TIME);
        long lastTime = preferences.getLong("LAST_APPOINTMENT_NOTIFICATION_OPENED_TIME", -1L);
        // If no opened time is stored yet (-1), the window collapses to this alarm alone. For
        // example, an alarm at 5000 queries 5000..5000, and 5000 becomes the stored start for
        // later windows.
        if (lastTime == -1L) {
          lastTime = alarmDateTime;
          preferences.setLong("LAST_APPOINTMENT_NOTIFICATION_OPENED_TIME", alarmDateTime);
        }
        AppointmentNotification.raiseNotificationsForAppointments(context, lastTime, alarmDateTime);
      }
    } catch (Exception e) {
      // Exceptions are only logged, so a failure never escapes the receiver.
      e.printStackTrace();
      if (e.getMessage() != null)
        Log.e(CLASS_NAME, e.getMessage());
    }
  }
}
