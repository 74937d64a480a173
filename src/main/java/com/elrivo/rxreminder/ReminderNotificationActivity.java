/*
 * Builds the reminder notification and hosts the screen it opens. getPendingIntentForNotification
 * makes a Notification whose tap starts this activity with the reminder ids, the time and
 * SOURCE_BROADCAST, and it applies the sound chosen in preferences. launchActivity and
 * activityIntent open the same screen with ids and a source. The screen's dismiss item cancels the
 * notification with id REQUEST_CODE.
 */
package com.elrivo.rxreminder;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.elrivo.commons.ActivityBase;
import com.elrivo.rxreminder.commons.Preferences;

public class ReminderNotificationActivity extends ActivityBase {

    /**
     * Used both as the PendingIntent request code and as the notification id that the dismiss item
     * cancels.
     */
    public static final int REQUEST_CODE = 16585;
    public static final String IDS = "com.elrivo.rxreminder.ReminderNotificationActivity.IDS";
    public static final String TIME = "com.elrivo.rxreminder.ReminderNotificationActivity.TIME";
    public static final String SOURCE = "com.elrivo.rxreminder.ReminderNotificationActivity.SOURCE";

    /**
     * Values for the SOURCE extra, telling the screen whether it was opened from the widget or
     * from a reminder broadcast.
     */
    public static final int SOURCE_WIDGET = 1;
    public static final int SOURCE_BROADCAST = 2;

    private static final String CLASS_NAME = ReminderNotificationActivity.class.getName();

    @SuppressWarnings("deprecation")
    public static Notification getPendingIntentForNotification(Context context, long[] ids, int numOfReminders,
            String title, String text, long time, int icon) {

        Preferences prefs = new Preferences(context);

        Intent notificationIntent = new Intent(context, ReminderNotificationActivity.class);
        notificationIntent.putExtra(ReminderNotificationActivity.IDS, ids);
        notificationIntent.putExtra(ReminderNotificationActivity.TIME, time);
        notificationIntent.putExtra(ReminderNotificationActivity.SOURCE, ReminderNotificationActivity.SOURCE_BROADCAST);

        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, REQUEST_CODE, notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK);

        Notification notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(text).setWhen(time)
                .setContentTitle(title).setContentText(text).setContentIntent(contentIntent).build();
        // Shown as a count on the notification, for example 3 when three reminders fall due
        // together.
        notification.number = numOfReminders;
        // Keeps the notification from being removed by a clear-all, so it goes away only when it
        // is cancelled, as the dismiss item does.
        notification.flags |= Notification.FLAG_NO_CLEAR;

        // A non-empty NOTIFICATION_SOUND_URI replaces the default sound; default lights and
        // vibration are added in both branches.
        if (prefs.getString("NOTIFICATION_SOUND_URI", "").compareTo("") != 0) {

            try {

                notification.sound = Uri.parse(prefs.getString("NOTIFICATION_SOUND_URI"));
            }
            catch (Exception e) {

                Log.e(CLASS_NAME, "Error parsing the notification sound uri.");
            }

            notification.defaults |= Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
        }
        else {

            notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        }

        // Pattern in milliseconds: wait 0, vibrate 100, pause 100, vibrate 300.
        long[] vibrate = {0, 100, 100, 300};
        notification.vibrate = vibrate;

        return notification;
    }

    /**
     * Starts the screen directly, tagged with the broadcast source but without the TIME extra.
     */
    public static void launchActivity(Activity activity, long[] idsToTriggerNotification) {

        Intent intent = new Intent(activity, ReminderNotificationActivity.class);
        intent.putExtra(ReminderNotificationActivity.IDS, idsToTriggerNotification);
        intent.putExtra(ReminderNotificationActivity.SOURCE, ReminderNotificationActivity.SOURCE_BROADCAST);

        activity.startActivity(intent);
    }

    /**
     * Returns the intent without starting it so the caller can wrap it, and lets the caller pick
     * SOURCE_WIDGET or SOURCE_BROADCAST.
     */
    public static Intent activityIntent(Context context, long[] ids, int source) {

        Intent intent = new Intent(context, ReminderNotificationActivity.class);
        intent.putExtra(ReminderNotificationActivity.IDS, ids);
        intent.putExtra(ReminderNotificationActivity.SOURCE, source);

        return intent;
    }

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.reminder_notification_activity_screen);
    }

    public boolean onCreateOptionsMenu(Menu menu) {

        getSupportMenuInflater().inflate(R.menu.reminder_notification, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        switch (item.getItemId()) {

            case R.id.menu_reminder_notification_dismiss :

                String ns = Context.NOTIFICATION_SERVICE;
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
                // Only the notification is removed; the activity stays open afterwards.
                mNotificationManager.cancel(REQUEST_CODE);

                result = true;
                break;

            default :

                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

}
