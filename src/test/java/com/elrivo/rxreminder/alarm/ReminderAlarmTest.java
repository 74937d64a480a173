/*
 * Tests the dose alarm from scheduling to the notification screen. Scheduling picks the earliest
 * pending dose as an RTC_WAKEUP alarm. Firing it posts a notification whose count follows the due
 * doses and whose sound follows the sound preference. On the screen, ticked doses are snoozed,
 * taken, missed or dismissed, and the done, alarm_date and stock columns are written back to the
 * provider. As the tests read them back, done is 0 for pending, 1 for taken and 2 for missed. The
 * public static fixtures insert rows through the content resolver and read single columns back,
 * and handle bundles the tick, the button press, the optional confirmation and the wait that each
 * screen step needs.
 */
package com.elrivo.rxreminder.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.elrivo.rxreminder.R;
import com.elrivo.rxreminder.ReminderNotificationActivity;
import com.elrivo.rxreminder.ReminderNotificationFragment;
import com.elrivo.rxreminder.TestSupport;
import com.elrivo.rxreminder.commons.Preferences;
import com.elrivo.rxreminder.contentprovider.Table;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** The reminder alarm, its notification and the notification screen. */
@RunWith(RobolectricTestRunner.class)
public class ReminderAlarmTest {

    /**
     * Runs after each test so that no background work reaches the next test.
     */
    @After
    public void settle() {
        TestSupport.idle();
    }

    // ---- fixtures, also used by the boot, widget and metric tests ----

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The provider's insert returns the new row's URI, and its last path segment is parsed as the
     * id. A null URI from a failed insert would throw a NullPointerException here.
     */
    public static long insert(Uri uri, ContentValues values) {
        return Long.parseLong(context().getContentResolver().insert(uri, values).getLastPathSegment());
    }

    /** A patient, a medicine (1 a dose, 10 in stock) and a reminder of both; returns the reminder id. */
    public static long reminder(String name, String metrics) {
        // Each call also makes a new patient and medicine. Tests that read medicine id 1 therefore
        // call this only once.
        long patient = insert(Table.Patient.CONTENT_URI, Table.Patient.createValues("Ann", 0L, 0, ""));
        long medicine = insert(Table.Medicine.CONTENT_URI,
                Table.Medicine.createValues("Aspirin", "1", 2, 0, "", 10, 2));
        return insert(Table.Reminder.CONTENT_URI, Table.Reminder.createValues(name, patient, 0, 0, 1,
                Long.toString(medicine), "800", 1, "", metrics));
    }

    /**
     * Adds a pending dose of the reminder dated date. The returned id is what the screen lists and
     * what the notification's intent carries.
     */
    public static long instance(long reminder, long date) {
        return insert(Table.ReminderInstance.CONTENT_URI,
                Table.ReminderInstance.createValues(Long.toString(reminder), date));
    }

    /**
     * Reads one column of one row through the item URI table/id. The row must exist, because the
     * result of moveToFirst is not checked.
     */
    public static long column(Uri table, long id, String column) {
        try (Cursor c = context().getContentResolver().query(Uri.withAppendedPath(table, Long.toString(id)),
                new String[] { column }, null, null, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** Waits until a moment has passed: a dose scheduled for it is then due. */
    public static void waitPast(long time) throws InterruptedException {
        // Keeps sleeping while the clock equals time, so on return the clock is strictly past it.
        while (System.currentTimeMillis() <= time) {
            Thread.sleep(20);
        }
    }

    public static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    public static NotificationManager notifications() {
        return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Sends the scheduled alarm's broadcast, as the system does when it goes off. */
    static void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Sending the PendingIntent delivers the broadcast to the receiver. idle then waits for
        // its background work, so the next alarm and the notification are in place on return.
        alarm.operation.send();
        TestSupport.idle();
    }

    // ---- the notification screen ----

    static List<Long> shownIds(ListView list) {
        // Adapter item ids are dose row ids. They are sorted so that comparisons ignore list
        // order, and a missing adapter yields an empty list instead of throwing.
        List<Long> ids = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            ids.add(list.getAdapter().getItemId(i));
        }
        ids.sort(null);
        return ids;
    }

    /** Ticks the row of the dose with this id. */
    static void tick(ListView list, long id) {
        // The box is checked on a view fresh from getView, not on a row on screen. The outcomes
        // that handle waits for show that this is enough to mark the dose.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == id) {
                View row = list.getAdapter().getView(i, null, list);
                ((CheckBox) row.findViewById(R.id.chkDone)).setChecked(true);
            }
        }
    }

    public static ActivityController<ReminderNotificationActivity> open(Intent intent) {
        // setup takes the activity through create, start and resume. The bounded wait is for at
        // least one dose to be listed.
        ActivityController<ReminderNotificationActivity> screen =
                Robolectric.buildActivity(ReminderNotificationActivity.class, intent).setup();
        TestSupport.idleUntil(() -> !shownIds(list(screen)).isEmpty());
        return screen;
    }

    public static ListView list(ActivityController<ReminderNotificationActivity> screen) {
        return (ListView) screen.get().findViewById(R.id.lvListView);
    }

    /**
     * Builds the intent that a notification tap uses, with SOURCE_BROADCAST, for just the given
     * dose ids.
     */
    static ActivityController<ReminderNotificationActivity> open(long... ids) {
        return open(ReminderNotificationActivity.activityIntent(context(), ids,
                ReminderNotificationActivity.SOURCE_BROADCAST));
    }

    /** Ticks the dose, presses the button and waits until the list shows the expected doses. */
    static void handle(ActivityController<ReminderNotificationActivity> screen, long id, int button,
            List<Long> expected) {
        tick(list(screen), id);
        screen.get().findViewById(button).performClick();
        // Missed asks for confirmation first. Pressing the dialog's negative button carries out
        // the marking, as the stored done value of 2 shows.
        if (button == R.id.btnMissed) {
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        }
        // Stops waiting when the screen finishes, which happens once the last listed dose is
        // handled, or when the list matches expected.
        TestSupport.idleUntil(() -> screen.get().isFinishing() || shownIds(list(screen)).equals(expected));
    }

    // ---- the alarm ----

    @Test
    public void alarmRaisesNotificationWhoseScreenTakesAndSnoozesTheDueDoses() throws Exception {
        long reminder = reminder("Morning", "");
        // Two doses share one due time so that a single alarm covers both; the third is an hour
        // later.
        long due = System.currentTimeMillis() + 400;
        long first = instance(reminder, due);
        long second = instance(reminder, due);
        long later = instance(reminder, due + 3600000L);

        ScheduleAlarm.scheduleNextAlarm(context());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // The alarm is set for the earliest pending date, as a wall-clock wakeup alarm.
        assertEquals(due, alarm.triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);

        waitPast(due);
        fire(alarm);
        // The receiver armed the next alarm and posted the notification for both due doses.
        assertEquals(due + 3600000L, alarms().getNextScheduledAlarm().triggerAtTime);
        Notification notification = shadowOf(notifications()).getNotification(16585);
        assertNotNull(notification);
        // The count of 2 covers both due doses. With no sound preference set, the default sound
        // flag is on.
        assertEquals(2, notification.number);
        assertTrue((notification.defaults & Notification.DEFAULT_SOUND) != 0);
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ReminderNotificationActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<ReminderNotificationActivity> screen = open(intent);
        assertEquals(2, shownIds(list(screen)).size());
        // A pending dose shows no missed mark.
        assertEquals(View.GONE, list(screen).getAdapter().getView(0, null, list(screen)).findViewById(R.id.imgMissed).getVisibility());

        // Snoozing leaves first pending (done 0) and moves only its alarm_date.
        handle(screen, first, R.id.btnSnooze, List.of(second));
        assertEquals(List.of(second), shownIds(list(screen)));
        long snoozed = column(Table.ReminderInstance.CONTENT_URI, first, "alarm_date");
        // alarm_date is no more than a second in the past and lies a whole number of 10-minute
        // steps (600000 ms) after due.
        assertTrue(snoozed > System.currentTimeMillis() - 1000 && (snoozed - due) % 600000 == 0);
        assertEquals(0, column(Table.ReminderInstance.CONTENT_URI, first, "done"));

        handle(screen, second, R.id.btnTaken, List.of());
        assertEquals(1, column(Table.ReminderInstance.CONTENT_URI, second, "done"));
        // One taken dose of 1 lowers medicine 1's stock from 10 to 9.
        assertEquals(9, column(Table.Medicine.CONTENT_URI, 1, "current_quantity"));
        // All doses handled: the screen closes and clears the notification.
        assertTrue(screen.get().isFinishing());
        assertNull(shadowOf(notifications()).getNotification(16585));
        // The stored time is at least due, because the screen closed after due had passed.
        assertTrue(new Preferences(context()).getLong("LAST_NOTIFICATION_OPENED_TIME", -1L) >= due);
        // The dose an hour ahead is not on the screen and stays pending.
        assertEquals(0, column(Table.ReminderInstance.CONTENT_URI, later, "done"));
    }

    @Test
    public void chosenSoundMissedAndDismissFromButtonAndMenu() throws Exception {
        // A chosen sound URI replaces the default: the notification carries this URI and has
        // DEFAULT_SOUND cleared.
        new Preferences(context()).setString("NOTIFICATION_SOUND_URI", "content://media/internal/audio/media/7");
        long reminder = reminder("Evening", "");
        long due = System.currentTimeMillis() + 300;
        long first = instance(reminder, due);
        long second = instance(reminder, due);
        ScheduleAlarm.scheduleNextAlarm(context());
        waitPast(due);
        fire(alarms().getNextScheduledAlarm());

        Notification notification = shadowOf(notifications()).getNotification(16585);
        assertEquals(Uri.parse("content://media/internal/audio/media/7"), notification.sound);
        assertEquals(0, notification.defaults & Notification.DEFAULT_SOUND);

        ActivityController<ReminderNotificationActivity> screen =
                open(shadowOf(notification.contentIntent).getSavedIntent());
        handle(screen, first, R.id.btnMissed, List.of(second));
        assertEquals(List.of(second), shownIds(list(screen)));
        // Missed stores done 2 and leaves the stock at 10, so nothing was taken from it.
        assertEquals(2, column(Table.ReminderInstance.CONTENT_URI, first, "done"));
        assertEquals(10, column(Table.Medicine.CONTENT_URI, 1, "current_quantity"));

        // The menu's Dismiss clears the notification and leaves the screen open.
        shadowOf(screen.get()).clickMenuItem(R.id.menu_reminder_notification_dismiss);
        assertNull(shadowOf(notifications()).getNotification(16585));
        assertFalse(screen.get().isFinishing());
        // The button's Dismiss also closes the screen and notes the time; the dose stays pending.
        screen.get().findViewById(R.id.btnDismiss).performClick();
        assertTrue(screen.get().isFinishing());
        assertTrue(new Preferences(context()).getLong("LAST_NOTIFICATION_OPENED_TIME", -1L) > due);
        assertEquals(0, column(Table.ReminderInstance.CONTENT_URI, second, "done"));
    }

    // ---- the rules ----

    @Test
    public void snoozeMovesTheAlarmToTheNextWholeStepAfterNow() throws Exception {
        long reminder = reminder("Noon", "");
        long now = System.currentTimeMillis();
        // The doses are 12 and 3 minutes overdue. The screen is opened on their ids directly, with
        // no alarm involved.
        long early = instance(reminder, now - 12 * 60000L);
        long late = instance(reminder, now - 3 * 60000L);
        ActivityController<ReminderNotificationActivity> screen = open(early, late);

        // SNOOZE_TIME_OUT of 5 minutes: 12 minutes late moves to 15 minutes after the old time.
        new Preferences(context()).setInt("SNOOZE_TIME_OUT", 300000);
        handle(screen, early, R.id.btnSnooze, List.of(late));
        // Counting from early's date of now-12 min in 5-minute steps gives now-7, now-2 and then
        // now+3, the first step after now. The date column itself stays unchanged.
        assertEquals(now + 3 * 60000L, column(Table.ReminderInstance.CONTENT_URI, early, "alarm_date"));
        assertEquals(now - 12 * 60000L, column(Table.ReminderInstance.CONTENT_URI, early, "date"));
        // The next alarm follows the snoozed dose to now+3 min.
        assertEquals(now + 3 * 60000L, alarms().getNextScheduledAlarm().triggerAtTime);

        // Without the preference the step is 10 minutes.
        new Preferences(context()).setInt("SNOOZE_TIME_OUT", ReminderNotificationFragment.DEFAULT_SNOOZE_TIMEOUT);
        // Counting from late's date of now-3 min, one 10-minute step gives now+7 min.
        handle(screen, late, R.id.btnSnooze, List.of());
        assertEquals(now + 7 * 60000L, column(Table.ReminderInstance.CONTENT_URI, late, "alarm_date"));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void theIdListKeepsTheDosesNotYetHandled() throws Exception {
        long reminder = reminder("Often", "");
        // Every dose is an hour overdue, so all are due at once. The ids are asserted to run from
        // 1 to 12.
        long due = System.currentTimeMillis() - 3600000L;
        for (int i = 1; i <= 12; i++) {
            assertEquals(i, instance(reminder, due));
        }
        // Only 1, 2 and 12 are passed. 1 is the first digit of 12 and 2 its last, so each step
        // must match whole ids.
        ActivityController<ReminderNotificationActivity> screen = open(1, 2, 12);
        assertEquals(List.of(1L, 2L, 12L), shownIds(list(screen)));

        // Handling 1 must not touch 12, nor handling 2 touch 12.
        handle(screen, 1, R.id.btnSnooze, List.of(2L, 12L));
        assertEquals(List.of(2L, 12L), shownIds(list(screen)));
        handle(screen, 2, R.id.btnTaken, List.of(12L));
        assertEquals(List.of(12L), shownIds(list(screen)));
        assertFalse(screen.get().isFinishing());
        // Handling 12 finishes the screen even though doses 3 to 11 are still pending, because
        // they were never passed to it.
        handle(screen, 12, R.id.btnMissed, List.of());
        assertTrue(screen.get().isFinishing());
        assertEquals(2, column(Table.ReminderInstance.CONTENT_URI, 12, "done"));
    }
}
