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
public class ScheduleAppointmentAlarm {
  // Constants
  private static final int REQUEST_ID = 2381990;
  private static final String CLASS_NAME = ScheduleAppointmentAlarm.class.getName();

  /**
   * The time only fills the extra, which intent matching ignores. A pending intent built with 0
   * therefore matches one scheduled with a real time.
   */
  public static PendingIntent getIntentForAlarm(Context context, long alarmDateTime) {
    return AppointmentAlarmBroadcastReceiver.getPendingIntent(REQUEST_ID, context, alarmDateTime);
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
    // With notifications disabled this returns before cancelling. A pending appointment alarm
    // stays armed, and APPOINTMENT_ALARM_TIME is left unchanged.
    if (!preferences.getBoolean("NOTIFICATION_ENABLED"))
      return;
    if (null == context.getContentResolver())
      return;

    // Determine alarm to be set from current time and top most scheduled
    // alarm.
    Calendar calendar = Calendar.getInstance();
    ContentResolver contentResolver = context.getContentResolver();
    // Finds the earliest unattended appointment strictly after now. attended is compared inline,
    // so only the time is bound, and LIMIT 1 on the sort order returns one row.
    Cursor cursor =
        contentResolver
            .query(
                Table.Appointment.CONTENT_URI,
                new String[] { "date_time" },
                String.format("%s>? AND %s = 0", "date_time",
                    "attended"),
                new String[] { Long.toString(calendar.getTimeInMillis()), },
                String.format("%s LIMIT 1", "date_time"));

    // Cancel any previously set alarm.
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // The old alarm is cancelled before setting, keeping at most one appointment alarm pending for
    // this request code.
    PendingIntent pi = getIntentForAlarm(context, 0);
    Log.i(CLASS_NAME, "Cancelling existing alarm.");
    alarmManager.cancel(pi);

    if (cursor.moveToFirst()) {
      long alarmDate = cursor.getLong(cursor.getColumnIndex("date_time"));
      // AlarmInitReceiver reads APPOINTMENT_ALARM_TIME as the appointment catch-up start when no
      // notification was opened.
      preferences.setLong("APPOINTMENT_ALARM_TIME", alarmDate);
      Log.i(CLASS_NAME, String.format("Scheduling alarm for next appointment at %s.", Long.toString(alarmDate)));
      pi = getIntentForAlarm(context, alarmDate);
      alarmManager.set(AlarmManager.RTC_WAKEUP, alarmDate, pi);
    } else {
      // -1 marks that no future appointment is scheduled.
      preferences.setLong("APPOINTMENT_ALARM_TIME", -1L);
      Log.i(CLASS_NAME, "No pending appointments to schedule alarm for.");
    }
    cursor.close();
  }
}
