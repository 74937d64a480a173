/*
 * Raises one status-bar notification for the appointments that fall at one time or within a time
 * window. A raw SQL string, joining appointments to their doctors, goes through the content
 * provider's raw-query URI. The returned ids are collected, AppointmentNotificationActivity builds
 * the notification from them, and NotificationManager posts it under a fixed id.
 */
package com.elrivo.rxreminder.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.elrivo.rxreminder.R;
import com.elrivo.rxreminder.appointment.AppointmentNotificationActivity;
import com.elrivo.rxreminder.contentprovider.Table;

public class AppointmentNotification {
  // Constants
  private static final String CLASS_NAME = AppointmentNotification.class.getName();

  /**
   * An endTime of -1 selects the exact-time query, which does not filter on attended. Any other
   * value selects the inclusive range query, which keeps only unattended rows. For example, 1000
   * and 5000 match date_time from 1000 to 5000 where attended = 0.
   */
  public static void raiseNotificationsForAppointments(Context context, long startTime, long endTime) {
    // Create query to fetch appointment details at or between given times (the
    // range query picks up only unattended appointments).
    String sqlQuery = null;
    if (endTime == -1L) {
      sqlQuery = getQueryForAppointmentsAtTime(startTime);
    } else {
      sqlQuery = getQueryForAppointmentsBetweenTime(startTime, endTime);
    }
    // The SQL is passed as the selection argument of the raw-query URI, and the projection is
    // empty.
    Cursor cursor = context.getContentResolver().query(Table.PATH_RAW_QUERY_URI, new String[] {}, sqlQuery, null, null);

    // Prepare parameters for notification
    Log.i(CLASS_NAME, String.format("No. of appointment notifications to be generated:%s",
        Integer.toString(cursor.getCount())));
    String contentTitle = context.getString(R.string.app_name);
    String tickerText = context.getString(R.string.doctor_appointment);
    int icon = R.drawable.status_icon;

    NotificationManager notificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // When there are no rows, nothing is posted, but the cursor is still closed below.
    if (cursor.getCount() > 0) {
      long[] appointmentIds = new long[cursor.getCount()];
      int i = 0;
      while (cursor.moveToNext()) {
        // Ids are stored in cursor order, and the array is sized from getCount, so it holds
        // exactly one slot per row.
        appointmentIds[i++] = cursor.getLong(cursor.getColumnIndex("_id"));
      }

      // All matched appointments share a single notification, and endTime is passed through
      // unchanged, including -1.
      Notification notification =
          AppointmentNotificationActivity.getPendingIntentForNotification(context, appointmentIds,
              appointmentIds.length, contentTitle, tickerText, endTime, icon);

      // Posting under the fixed REQUEST_CODE replaces any earlier appointment notification instead
      // of stacking a new one.
      notificationManager.notify(AppointmentNotificationActivity.REQUEST_CODE, notification);
    }
    cursor.close();
  }

  /**
   * Joins appointment a to doctor b through doctor_id and matches date_time exactly.
   */
  private static String getQueryForAppointmentsAtTime(long time) {
    return String.format(
            "SELECT a._id AS _id, a.%s AS %s, a.%s AS %s, b.%s AS %s FROM %s AS a, %s AS b WHERE a.%s = b._id AND a.%s = %s",
            "notes", "notes", "date_time",
            "date_time", "name", "name",
            "appointment", "doctor", "doctor_id",
            "date_time", Long.toString(time));
  }

  /**
   * Uses the same join, with inclusive bounds on date_time and attended = 0.
   */
  private static String getQueryForAppointmentsBetweenTime(long startTime, long endTime) {
    return String.format(
                "SELECT a._id AS _id, a.%s AS %s, a.%s AS %s, b.%s AS %s FROM %s AS a, %s AS b WHERE a.%s = b._id AND a.%s >= %s AND a.%s <= %s AND a.%s = 0",
                "notes", "notes", "date_time",
                "date_time", "name", "name",
                "appointment", "doctor", "doctor_id",
                "date_time", Long.toString(startTime), "date_time",
                Long.toString(endTime), "attended");
  }
}
