package com.elrivo.rxreminder.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elrivo.rxreminder.commons.Preferences;

import java.util.Calendar;

/**
 * Broadcast receiver for initializing the reminder and appointment schedule
 * alarms. It also raises notifications for reminders and appointments missed
 * since the last alarm or opened notification.
 */
public class AlarmInitReceiver extends BroadcastReceiver {

  private static final String CLASS_NAME = AlarmInitReceiver.class.getName();

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.i(CLASS_NAME, intent.getAction() + " broadcast received.");
    try {
      if (context.getContentResolver() == null) {
        Log.e(CLASS_NAME, "Resolver not available.");
      } else {
        Preferences preferences = new Preferences(context);
        long lastTime = preferences.getLong("ALARM_TIME", -1L);
        long lastAppointmentTime = preferences.getLong("APPOINTMENT_ALARM_TIME", -1L);
        // Both schedulers rewrite ALARM_TIME and APPOINTMENT_ALARM_TIME to the next future time,
        // or to -1 if there is none, so the times of the alarms lost in the restart are read first.
        ScheduleAlarm.scheduleNextAlarm(context);
        ScheduleAppointmentAlarm.scheduleNextAlarm(context);

        long lastNotifiedTime = preferences.getLong("LAST_NOTIFICATION_OPENED_TIME", -1L);
        // An opened-notification time takes precedence as the start of the catch-up window. -1
        // means the preference was never stored.
        if (-1L != lastNotifiedTime)
          lastTime = lastNotifiedTime;
        // With neither time stored there is no window start, so no reminder notifications are
        // raised.
        if (-1L != lastTime) {
          Calendar calendar = Calendar.getInstance();
          Log.i(CLASS_NAME, String.format("Raising alarms for reminders missed between %s and %s.",
              Long.toString(lastTime), Long.toString(calendar.getTimeInMillis())));
          ReminderNotification.raiseNotificationsForReminders(context, lastTime, calendar.getTimeInMillis());
        }
        // The same window rule applies to appointments, using their own preference keys.
        lastTime = lastAppointmentTime;
        lastNotifiedTime = preferences.getLong("LAST_APPOINTMENT_NOTIFICATION_OPENED_TIME", -1L);
        if (-1L != lastNotifiedTime)
          lastTime = lastNotifiedTime;
        if (-1L != lastTime) {
          Calendar calendar = Calendar.getInstance();
          Log.i(CLASS_NAME, String.format("Raising alarms for appointments missed between %s and %s.",
              Long.toString(lastTime), Long.toString(calendar.getTimeInMillis())));
          AppointmentNotification.raiseNotificationsForAppointments(context, lastTime, calendar.getTimeInMillis());
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      if (e.getMessage() != null)
        Log.e(CLASS_NAME, e.getMessage());
    }
  }
}
