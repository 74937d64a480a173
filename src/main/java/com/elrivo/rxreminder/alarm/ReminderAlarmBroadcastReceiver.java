/*
 * Handles the reminder alarm broadcast. It re-arms the next reminder alarm, raises one
 * notification for the undone reminder instances between the last opened reminder notification and
 * this alarm, then asks the home-screen widget to refresh. getPendingIntent builds the broadcast
 * that ScheduleAlarm hands to AlarmManager, and the alarm time travels in the TIME extra. The
 * LAST_NOTIFICATION_OPENED_TIME preference is also read by AlarmInitReceiver.
 */
package com.elrivo.rxreminder.alarm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elrivo.rxreminder.commons.Preferences;
import com.elrivo.rxreminder.widget.RxWidgetProvider;

/**
 * Broadcast receiver for showing reminders when the alarm set triggers.
 */
public class ReminderAlarmBroadcastReceiver extends BroadcastReceiver {
  // Constants
  private static final String CLASS_NAME = ReminderAlarmBroadcastReceiver.class.getName();
  /**
   * Name of the extra key while sending alarm over Intent.
   */
  public static final String TIME = "com.elrivo.rxreminder.ReminderAlarmBroadcastReceiver.TIME";

  /**
   * FLAG_CANCEL_CURRENT swaps in the newest time for this request id and action. Matching ignores
   * extras, so ScheduleAlarm can cancel with a time of 0.
   */
  public static PendingIntent getPendingIntent(int requestId, Context context, long alarmDateTime) {
    Intent i = new Intent("com.elrivo.rxreminder.SHOW_REMINDER_DETAIL");
    i.putExtra(TIME, alarmDateTime);
    return PendingIntent.getBroadcast(context, requestId, i, PendingIntent.FLAG_CANCEL_CURRENT);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      Log.i(CLASS_NAME, "Reminder alarm broadcast received.");
      // The next alarm is re-armed first, so scheduling still happens when the content resolver is
      // missing or notification fails.
      ScheduleAlarm.scheduleNextAlarm(context);
      if (context.getContentResolver() == null) {
        Log.i(CLASS_NAME, "Content resolver not available to raise notifications.");
      } else {
        long alarmDateTime = intent.getExtras().getLong(TIME);
        Preferences preferences = new Preferences(context);
        long lastTime = preferences.getLong("LAST_NOTIFICATION_OPENED_TIME", -1L);
        // If nothing has been opened yet (-1), the window is just this alarm, for example
        // 7000..7000. That alarm time is also stored as the start of later windows.
        if (lastTime == -1L) {
          lastTime = alarmDateTime;
          preferences.setLong("LAST_NOTIFICATION_OPENED_TIME", alarmDateTime);
        }
        // Raises reminders with alarm_date from lastTime through this alarm's time.
        ReminderNotification.raiseNotificationsForReminders(context, lastTime, alarmDateTime);
        // The widget update is sent only after the notification query, so the widget reflects the
        // same state.
        RxWidgetProvider.sendAppWidgetUpdateBroadcast(context);
      }
    } catch (Exception e) {
      e.printStackTrace();
      if (e.getMessage() != null)
        Log.e(CLASS_NAME, e.getMessage());
    }
  }
}
