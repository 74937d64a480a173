/*
 * Robolectric tests that reach the settings screens from the main screen's side menu and options
 * menu, check that settings changed there are saved to Preferences and acted on, and walk the
 * password through being set, checked and removed. Settings are read back through a Preferences
 * built on the activity under test after each simulated click or typed text. Alarms are read from
 * the shadow AlarmManager, and the main screen's dose list is read as text. fromSideMenu and
 * rowTexts are public static, so other screens' tests reuse the same navigation and row reading.
 */
package com.elrivo.rxreminder.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.elrivo.commons.utility.SimpleCrypto;
import com.elrivo.rxreminder.R;
import com.elrivo.rxreminder.ReminderInstancesActivity;
import com.elrivo.rxreminder.TestSupport;
import com.elrivo.rxreminder.commons.Preferences;
import com.elrivo.rxreminder.contentprovider.Table;
import com.elrivo.rxreminder.report.MetricGraphReportActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, opened from the main screen, and the rules of the password. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Runs after every test, so each test ends with a TestSupport.idle call whatever its last step
     * was.
     */
    @After
    public void settle() {
        TestSupport.idle();
    }

    /**
     * The application context, used for content-provider inserts made before any activity exists.
     */
    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Builds the main screen and starts the activity of side-menu entry position; returns it set up. */
    public static <T extends Activity> T fromSideMenu(int position, Class<T> cls) {
        // setup() takes the main screen through create, start, resume and visible, so its
        // side-menu ListView is laid out and clickable.
        ReminderInstancesActivity main = Robolectric.buildActivity(ReminderInstancesActivity.class).setup().get();
        ListView menu = (ListView) main.findViewById(android.R.id.list);
        // The position is passed as both position and id. Robolectric only records the activity
        // this starts, and the next line reads that record back.
        menu.performItemClick(null, position, position);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Fails the calling test if the entry at this position opens some other screen.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Builds the target from the recorded intent, so any extras the main screen set reach it.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    @Test
    public void sideMenuAndOptionsMenuOpenTheScreens() {
        ReminderInstancesActivity main = Robolectric.buildActivity(ReminderInstancesActivity.class).setup().get();
        ListView menu = (ListView) main.findViewById(android.R.id.list);
        // Index i stands for side-menu position i + 2, and null marks a position that is skipped.
        // Traced: positions 2, 4, 6, 7 and 8 open the graph report, patients, units, metrics and
        // settings screens; positions 3 and 5 are not checked.
        Class<?>[] screens = { MetricGraphReportActivity.class, null, PatientsActivity.class, null, UnitsActivity.class,
                MetricsActivity.class, SettingsActivity.class };
        for (int i = 0; i < screens.length; i++) {
            if (screens[i] != null) {
                menu.performItemClick(null, i + 2, i + 2);
                // getNextStartedActivity removes the intent it returns, so each check sees only
                // the launch from this loop's click.
                assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            }
        }
        // The options-menu item must lead to the same settings screen as side-menu position 8.
        shadowOf(main).clickMenuItem(R.id.menu_reminder_instances_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsAreWrittenAndFollowed() {
        // One hour ahead. A dose and an appointment are both placed then, and with notifications
        // on the test expects exactly two scheduled alarms.
        long future = System.currentTimeMillis() + 3600000;
        Uri reminder = context().getContentResolver().insert(Table.Reminder.CONTENT_URI,
                Table.Reminder.createValues("Pills", 1, 0, 0, 1, "", "800", 1, "", ""));
        context().getContentResolver().insert(Table.ReminderInstance.CONTENT_URI,
                Table.ReminderInstance.createValues(reminder.getLastPathSegment(), future));
        context().getContentResolver().insert(Table.Appointment.CONTENT_URI, Table.Appointment.createValues(1, future, "", 1));
        // Today at 13:05, which the dose list shows as "1:05" in 12-hour time and "13:05" in
        // 24-hour time. "13:05" does not contain "1:05", so the two checks tell the formats apart.
        java.util.Calendar today = java.util.Calendar.getInstance();
        today.set(java.util.Calendar.HOUR_OF_DAY, 13);
        today.set(java.util.Calendar.MINUTE, 5);
        context().getContentResolver().insert(Table.ReminderInstance.CONTENT_URI,
                Table.ReminderInstance.createValues(reminder.getLastPathSegment(), today.getTimeInMillis()));
        ReminderInstancesActivity main = Robolectric.buildActivity(ReminderInstancesActivity.class).setup().get();
        ListView doses = (ListView) main.findViewById(R.id.lvInstances);
        assertTrue(TestSupport.idleUntil(() -> rowTexts(doses).contains("1:05")));
        ((ListView) main.findViewById(android.R.id.list)).performItemClick(null, 8, 8);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Preferences p = new Preferences(settings);
        AlarmManager alarms = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);

        // Notifications off cancels both alarms, on sets both again
        CheckBox notifications = (CheckBox) settings.findViewById(R.id.chkNotifications);
        // Notifications start switched on; the test depends on that default.
        assertTrue(notifications.isChecked());
        notifications.performClick();
        assertFalse(p.getBoolean(Preferences.NOTIFICATION_ENABLED));
        // Switching notifications off leaves no scheduled alarm at all.
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        notifications.performClick();
        assertTrue(p.getBoolean(Preferences.NOTIFICATION_ENABLED));
        // Switching them back on schedules exactly two alarms again.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

        // The sound goes through the system's ringtone picker
        settings.findViewById(R.id.btnSound).performClick();
        // The sound button starts the ringtone picker for a result rather than choosing a sound
        // itself.
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        // Feeds the picker's answer back as RESULT_OK, with the picked URI in the extra the picker
        // uses.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        assertEquals(sound.toString(), p.getString(Preferences.NOTIFICATION_SOUND_URI));

        // Snooze time-out typed in minutes, kept in milliseconds; 0 is not kept
        EditText snooze = (EditText) settings.findViewById(R.id.etSnoozeTimeOut);
        // The field shows the default of 10 minutes.
        assertEquals("10", snooze.getText().toString());
        // No button is pressed: the saved value follows the text as it is set. "5" is kept as 5 ×
        // 60000 = 300000 ms, and the "0" typed next leaves that value in place.
        snooze.setText("5");
        snooze.setText("0");
        assertEquals(300000, p.getInt(Preferences.SNOOZE_TIME_OUT, 0));

        // 24-hour time, which the main screen follows
        settings.findViewById(R.id.chk24Hour).performClick();
        // TIME_FORMAT true is the 24-hour setting.
        assertTrue(p.getBoolean(Preferences.TIME_FORMAT));
        // The main screen is still alive and rebinds its rows, so 13:05 must appear without
        // reopening it.
        assertTrue(TestSupport.idleUntil(() -> rowTexts(doses).contains("13:05")));
    }

    /** The texts of the list's rows as they are bound. */
    public static String rowTexts(ListView list) {
        // Each row is built fresh with a null convertView. TextViews within a row are joined with
        // a trailing space and rows end with a newline, so a row holding only "pill" gives "pill
        // \n". A missing adapter gives an empty string.
        StringBuilder texts = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            texts.append(views(list.getAdapter().getView(i, null, list))).append('\n');
        }
        return texts.toString();
    }

    /**
     * Walks the tree depth first. A TextView (EditTexts and Buttons included) gives its text and a
     * space, and any other non-group view gives nothing.
     */
    private static String views(android.view.View v) {
        if (v instanceof android.widget.TextView) {
            return ((android.widget.TextView) v).getText() + " ";
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            s.append(views(((android.view.ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    private static void password(Activity settings, String typed) {
        // Opens the password dialog. The idle lets the fragment be added and its view created
        // before the lookup.
        settings.findViewById(R.id.btnPassword).performClick();
        TestSupport.idle();
        // Requires the settings activity to be an ActivityBase, and the dialog to be added under
        // the tag "Dialog".
        PasswordDialogFragment dialog = (PasswordDialogFragment) ((com.elrivo.commons.ActivityBase) settings)
                .getSupportFragmentManager().findFragmentByTag("Dialog");
        ((EditText) dialog.getView().findViewById(R.id.etPassword)).setText(typed);
        // The same button either enables or disables protection, depending on whether a password
        // is already set.
        dialog.getView().findViewById(R.id.btnEnableDisable).performClick();
        // Lets the click's handling finish, so the toast and the preferences can be checked.
        TestSupport.idle();
    }

    @Test
    public void passwordIsSetCheckedAndDisabled() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preferences p = new Preferences(settings);

        // A blank password counts as a missing field and sets nothing.
        password(settings, " ");
        assertEquals(settings.getString(R.string.message_field_missing, settings.getString(R.string.password)), ShadowToast.getTextOfLatestToast());
        assertFalse(p.getBoolean(Preferences.PASSWORD_SET));

        password(settings, "secret");
        assertTrue(p.getBoolean(Preferences.PASSWORD_SET));
        // The password is stored encrypted, and decrypting it with MASTER_PASSWORD gives back the
        // typed text.
        assertEquals("secret", SimpleCrypto.decrypt(Preferences.MASTER_PASSWORD, p.getString(Preferences.PASSWORD)));
        assertEquals(settings.getString(R.string.message_password_security_enabled), ShadowToast.getTextOfLatestToast());

        // While a password is set, a different one is rejected and protection stays on.
        password(settings, "wrong");
        assertEquals(settings.getString(R.string.message_incorrect_password), ShadowToast.getTextOfLatestToast());
        assertTrue(p.getBoolean(Preferences.PASSWORD_SET));

        // Typing the set password again turns protection off and clears the stored value to "".
        password(settings, "secret");
        assertEquals(settings.getString(R.string.message_password_security_disabled), ShadowToast.getTextOfLatestToast());
        assertFalse(p.getBoolean(Preferences.PASSWORD_SET));
        assertEquals("", p.getString(Preferences.PASSWORD));
    }
}
