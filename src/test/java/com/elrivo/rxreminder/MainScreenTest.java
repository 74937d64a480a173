package com.elrivo.rxreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elrivo.commons.utility.SimpleCrypto;
import com.elrivo.rxreminder.appointment.AppointmentActivity;
import com.elrivo.rxreminder.appointment.AppointmentsActivity;
import com.elrivo.rxreminder.commons.Preferences;
import com.elrivo.rxreminder.contentprovider.Table;
import com.elrivo.rxreminder.doctor.DoctorsActivity;
import com.elrivo.rxreminder.medicine.MedicinesActivity;
import com.elrivo.rxreminder.report.MetricGraphReportActivity;
import com.elrivo.rxreminder.setting.MetricsActivity;
import com.elrivo.rxreminder.setting.PatientsActivity;
import com.elrivo.rxreminder.setting.SettingsActivity;
import com.elrivo.rxreminder.setting.UnitsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen and the password at start; holds the fixtures the other tests of the area share. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @After
    public void settle() {
        TestSupport.idle();
    }

    // ---- fixtures shared by the area's tests ----

    static Preferences prefs() {
        return new Preferences(RuntimeEnvironment.getApplication());
    }

    static long insert(Uri uri, ContentValues values) {
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values));
    }

    static long medicine(String name, double howMuch, double quantity, double minimum) {
        return insert(Table.Medicine.CONTENT_URI,
                Table.Medicine.createValues(name, Double.toString(howMuch), 2, 2, "", quantity, minimum));
    }

    /** A reminder of the default patient (1) over today. */
    static long reminder(String name, String medicines, String time, String customDosage) {
        return insert(Table.Reminder.CONTENT_URI, Table.Reminder.createValues(name, 1, day(0, 0, 0),
                day(0, 23, 59), 0, medicines, time, 1, customDosage, ""));
    }

    static long dose(long reminder, long date, int done) {
        long id = insert(Table.ReminderInstance.CONTENT_URI, Table.ReminderInstance.createValues(Long.toString(reminder), date));
        RuntimeEnvironment.getApplication().getContentResolver().update(ContentUris.withAppendedId(
                Table.ReminderInstance.CONTENT_URI, id), Table.ReminderInstance.createValues(done), null, null);
        return id;
    }

    static int count(Uri uri, String where) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, where, null, null)) {
            return c.getCount();
        }
    }

    /** Today + offset days at h:m. */
    public static long day(int offset, int h, int m) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static ReminderInstancesActivity start() {
        ReminderInstancesActivity activity = Robolectric.buildActivity(ReminderInstancesActivity.class).setup().get();
        TestSupport.idle();
        return activity;
    }

    static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.lvInstances);
    }

    /** text1 of each row the list shows. */
    static List<String> rows(ListView lv) {
        ListAdapter adapter = lv.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((TextView) adapter.getView(i, null, lv).findViewById(android.R.id.text1)).getText().toString());
        }
        return names;
    }

    static void waitForRows(ListView lv, String... expected) {
        TestSupport.idleUntil(() -> rows(lv).equals(Arrays.asList(expected)));
        assertEquals(Arrays.asList(expected), rows(lv));
    }

    static Class<?> started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : intentClass(intent);
    }

    private static Class<?> intentClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    // ---- the main screen ----

    @Test
    public void showsTheDayWithItsDosesAndAppointmentsAndMovesBetweenDays() {
        prefs().setInt("FILTER_SELECTED", 2);
        long med = medicine("Aspirin", 1, 10, 0);
        dose(reminder("Yesterday dose", Long.toString(med), "800", ""), day(-1, 8, 0), 0);
        dose(reminder("Today dose", Long.toString(med), "800", ""), day(0, 8, 0), 0);
        dose(reminder("Tomorrow dose", Long.toString(med), "800", ""), day(1, 8, 0), 0);
        long doctor = insert(Table.Doctor.CONTENT_URI, Table.Doctor.createValues("Dr Who"));
        insert(Table.Appointment.CONTENT_URI, Table.Appointment.createValues(doctor, day(0, 12, 0), "", 1));

        ReminderInstancesActivity activity = start();
        ListView lv = list(activity);
        assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
        waitForRows(lv, "Today dose", "Dr Who");

        activity.findViewById(R.id.btnNext).performClick();
        waitForRows(lv, "Tomorrow dose");
        activity.findViewById(R.id.btnPrevious).performClick();
        activity.findViewById(R.id.btnPrevious).performClick();
        waitForRows(lv, "Yesterday dose");

        activity.findViewById(R.id.btnDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTimeInMillis(day(1, 0, 0));
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        waitForRows(lv, "Tomorrow dose");
        assertEquals(com.elrivo.commons.utility.U.getFormattedDate(tomorrow),
                ((Button) activity.findViewById(R.id.btnDate)).getText().toString());
    }

    @Test
    public void filterPickedInTheActionBarIsKeptAcrossStarts() {
        ReminderInstancesActivity activity = start();
        assertEquals(0, activity.getSupportActionBar().getSelectedNavigationIndex());
        activity.getSupportActionBar().setSelectedNavigationItem(2);
        TestSupport.idle();
        assertEquals(3, prefs().getInt("FILTER_SELECTED"));

        assertEquals(2, start().getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void homeTogglesTheSideMenuWhoseEntriesAndTheOptionsMenuOpenTheirScreens() {
        ReminderInstancesActivity activity = start();
        ListView menu = (ListView) activity.findViewById(android.R.id.list);
        assertFalse(menu.isShown());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(menu.isShown());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertFalse(menu.isShown());

        Class<?>[] screens = { RemindersActivity.class, AppointmentsActivity.class, MetricGraphReportActivity.class,
                MedicinesActivity.class, PatientsActivity.class, DoctorsActivity.class, UnitsActivity.class,
                MetricsActivity.class, SettingsActivity.class };
        assertEquals(10, menu.getAdapter().getCount());
        for (int i = 0; i < 10; i++) {
            menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
            if (i < 9) {
                assertEquals(screens[i], started(activity));
            }
        }
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("contact@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        int[] items = { R.id.menu_reminder_instances_add_reminder, R.id.menu_reminder_instances_add_appointment,
                R.id.menu_reminder_instances_reminders, R.id.menu_reminder_instances_medications,
                R.id.menu_reminder_instances_settings };
        Class<?>[] opened = { ReminderDetailActivity.class, AppointmentActivity.class, RemindersActivity.class,
                MedicinesActivity.class, SettingsActivity.class };
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            assertEquals(opened[i], started(activity));
        }
        shadowOf(activity).clickMenuItem(R.id.menu_reminder_instances_contact_us);
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivity().getAction());
    }

    // ---- the password at start ----

    @Test
    public void passwordIsAskedAtStartAndOnlyTheRightOneLetsIn() throws Exception {
        prefs().setBoolean("PASSWORD_SET", true);
        prefs().setString("PASSWORD", SimpleCrypto.encrypt("DKEOEMPAAKL", "s3cret"));
        ReminderInstancesActivity activity = start();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Dialog");
        assertNotNull(dialog);
        assertTrue(dialog.getDialog().isShowing());
        EditText password = (EditText) dialog.getView().findViewById(R.id.etPassword);
        Button login = (Button) dialog.getView().findViewById(R.id.btnEnableDisable);

        password.setText("wrong");
        login.performClick();
        assertEquals(activity.getString(R.string.message_incorrect_password), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.getDialog().isShowing());

        password.setText("s3cret");
        login.performClick();
        TestSupport.idle();
        assertFalse(dialog.isAdded());
    }
}
