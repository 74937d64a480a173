/*
 * Raises one status-bar notification for the reminder instances still at their default done
 * status, at one time or within a window. A raw SQL string joins reminder instances to their
 * reminders and patients and goes through the content provider's raw-query URI. The resulting ids
 * are handed to ReminderNotificationActivity, which builds the notification, and
 * NotificationManager posts it under a fixed id, replacing any earlier reminder notification.
 */
package com.elrivo.rxreminder.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.elrivo.rxreminder.R;
import com.elrivo.rxreminder.ReminderNotificationActivity;
import com.elrivo.rxreminder.contentprovider.Table;

public class ReminderNotification {
  // Constants
  private static final String CLASS_NAME = ReminderNotification.class.getName();

  /**
   * An endTime of -1 picks the exact-time overload. Any other value picks the two-argument
   * overload with an inclusive range. Both keep only rows whose done equals STATUS_DEFAULT.
   */
  public static void raiseNotificationsForReminders(Context context, long startTime, long endTime) {
    // Create query to fetch reminder details between given times (also make
    // sure that only undone reminders are picked up).
    String sqlQuery = null;
    // Both helpers share a name and are told apart only by their argument count.
    if (endTime == -1L) {
      sqlQuery = getQueryForRemindersAtTime(startTime);
    } else {
      sqlQuery = getQueryForRemindersAtTime(startTime, endTime);
    }
    // The SQL string is sent as the selection, with an empty projection and no selection args.
    Cursor cursor = context.getContentResolver().query(Table.PATH_RAW_QUERY_URI, new String[] {}, sqlQuery, null, null);

    // Prepare parameters for notification
    Log.i(CLASS_NAME, String.format("No. of reminder notifications to be generated:%s",
        Integer.toString(cursor.getCount())));
    String contentTitle = context.getString(R.string.app_name);
    String tickerText = context.getString(R.string.time_for_medication_generic);
    int icon = R.drawable.status_icon;

    NotificationManager notificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // No notification is posted for an empty result, but the cursor is still closed.
    if (cursor.getCount() > 0) {
      long[] reminderIds = new long[cursor.getCount()];
      int i = 0;
      while (cursor.moveToNext()) {
        // Ids arrive sorted by alarm_date because both queries order by it.
        reminderIds[i++] = cursor.getLong(cursor.getColumnIndex("_id"));
      }

      // All matched reminders share one notification, and endTime, including -1, is passed on as
      // is.
      Notification notification =
          ReminderNotificationActivity.getPendingIntentForNotification(context, reminderIds, reminderIds.length,
              contentTitle, tickerText, endTime, icon);

      // The fixed REQUEST_CODE makes each new reminder notification replace the previous one.
      notificationManager.notify(ReminderNotificationActivity.REQUEST_CODE, notification);
    }
    cursor.close();
  }

  /**
   * Joins reminder_instance a to reminder b on reminder_id, and b to patient c on patient_id. It
   * keeps instances whose alarm_date equals the given time and whose done is STATUS_DEFAULT. It
   * returns the instance id, reminder id, date, name and patient id.
   */
  private static String getQueryForRemindersAtTime(long time) {
    return String.format(
                "SELECT a.%s AS %s, a.%s AS %s, a.%s AS %s, b.%s AS %s, b.%s AS %s FROM %s AS a, %s As b, %s AS c WHERE a.%s = b.%s AND b.%s = c.%s AND a.%s = %s AND a.%s=%s ORDER BY a.%s",
                "_id", "_id", "reminder_id", "reminder_id",
                "date", "date", "name",
                "name", "patient_id", "patient_id",
                "reminder_instance", "reminder", "patient",
                "reminder_id", "_id", "patient_id", "_id",
                "alarm_date", Long.toString(time), "done",
                Integer.toString(Table.ReminderInstance.STATUS_DEFAULT), "alarm_date");
  }

  /**
   * Uses the same join and done filter with inclusive bounds. For example, 1000 and 5000 match
   * alarm_date from 1000 to 5000.
   */
  private static String getQueryForRemindersAtTime(long startTime, long endTime) {
    return String.format(
                "SELECT a.%s AS %s, a.%s AS %s, a.%s AS %s, b.%s AS %s, b.%s AS %s FROM %s AS a, %s As b, %s AS c WHERE a.%s = %s AND a.%s = b.%s AND b.%s = c.%s AND a.%s >= %s AND a.%s <= %s ORDER BY a.%s",
                "_id", "_id", "reminder_id", "reminder_id",
                "date", "date", "name",
                "name", "patient_id", "patient_id",
                "reminder_instance", "reminder", "patient",
                "done", Integer.toString(Table.ReminderInstance.STATUS_DEFAULT),
                "reminder_id", "_id", "patient_id", "_id",
                "alarm_date", Long.toString(startTime),
                "alarm_date", Long.toString(endTime), "alarm_date");
  }
}
