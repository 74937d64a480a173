package com.elrivo.rxreminder.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.elrivo.rxreminder.commons.Preferences;
import com.elrivo.rxreminder.contentprovider.Table;

import java.util.Calendar;

/**
 * Uses Alarm Manager to trigger broadcast at scheduled times for raising
 * alarms.
 */
public class ScheduleAlarm {
  // Constants
  private static final int REQUEST_ID = 1651985;
  private static final String CLASS_NAME = ScheduleAlarm.class.getName();

  /**
   * The time only fills the extra, which intent matching ignores. A pending intent built with 0
   * therefore matches one scheduled with a real time.
   */
  public static PendingIntent getIntentForAlarm(Context context, long alarmDateTime) {
    return ReminderAlarmBroadcastReceiver.getPendingIntent(REQUEST_ID, context, alarmDateTime);
  }

  public static void cancelAlarm(Context context) {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // Time 0 is enough here because cancelling matches on action and request code, not on extras.
    PendingIntent pi = getIntentForAlarm(context, 0);
    alarmManager.cancel(pi);
    Log.i(CLASS_NAME, "Cancelling alarm.");
  }

  /**
   * Schedule/re-schedules alarm for the top most item in the alarm schedule
   * from current time. Also stores the time for which the alarm was
   * scheduled/re-scheduled independently.
   */
  public static void scheduleNextAlarm(Context context) {
    Preferences preferences = new Preferences(context);
    // With notifications disabled this returns before cancelling. Any alarm already set stays
    // armed, and ALARM_TIME keeps its old value.
    if (!preferences.getBoolean("NOTIFICATION_ENABLED"))
      return;
    if (null == context.getContentResolver())
      return;

    // Determine alarm to be set from current time and top most scheduled
    // alarm.
    Calendar calendar = Calendar.getInstance();
    ContentResolver contentResolver = context.getContentResolver();
    // Finds the earliest undone instance strictly after now. The LIMIT 1 rides on the sort order
    // string so only that row comes back.
    Cursor cursor =
        contentResolver
            .query(
                Table.ReminderInstance.CONTENT_URI,
                new String[] { "alarm_date" },
                String.format("%s>? AND %s=?", "alarm_date",
                    "done"),
                new String[] { Long.toString(calendar.getTimeInMillis()),
                    Integer.toString(Table.ReminderInstance.STATUS_DEFAULT) },
                String.format("%s LIMIT 1", "alarm_date"));

    // Cancel any previously set alarm.
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // The old alarm is cancelled before setting, so at most one reminder alarm is pending from
    // this request code.
    PendingIntent pi = getIntentForAlarm(context, 0);
    Log.i(CLASS_NAME, "Cancelling existing alarm.");
    alarmManager.cancel(pi);

    if (cursor.moveToFirst()) {
      long alarmDate = cursor.getLong(cursor.getColumnIndex("alarm_date"));
      // AlarmInitReceiver reads ALARM_TIME as the catch-up start when no notification was opened.
      preferences.setLong("ALARM_TIME", alarmDate);
      Log.i(CLASS_NAME, String.format("Scheduling alarm for next reminder at %s.", Long.toString(alarmDate)));
      pi = getIntentForAlarm(context, alarmDate);
      alarmManager.set(AlarmManager.RTC_WAKEUP, alarmDate, pi);
    } else {
      // -1 marks that no future reminder is scheduled.
      preferences.setLong("ALARM_TIME", -1L);
      Log.i(CLASS_NAME, "No reminders to schedule alarm for.");
    }
    cursor.close();
  }
}
