/*
 * Robolectric tests that drive the appointment screens and check their effects on the database and
 * on the AlarmManager. Small helpers insert doctor, patient and appointment rows through the
 * content resolver before any activity is set up. Each next screen is built from the intent
 * captured from the screen before it, so the tests follow the app's own navigation. Dialogs are
 * awaited by fragment tag because they appear only after queued work runs. The static helpers
 * start, dialog and clickActionModeItem are public so that other test classes can reuse them.
 */
package com.elrivo.rxreminder.appointment;

import static com.elrivo.rxreminder.MainScreenTest.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.elrivo.rxreminder.R;
import com.elrivo.rxreminder.ReminderInstancesActivity;
import com.elrivo.rxreminder.TestSupport;
import com.elrivo.rxreminder.alarm.ScheduleAppointmentAlarm;
import com.elrivo.rxreminder.commons.Preferences;
import com.elrivo.rxreminder.contentprovider.Table;

import java.time.Duration;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Appointments: the list, the form, the detail dialog, delete mode and the appointment alarm. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentsTest {

    /**
     * Runs after every test, so work a test left queued is handled before the next test starts.
     */
    @After
    public void settle() {
        TestSupport.idle();
    }

    /**
     * JUnit makes a new instance for each test, so these three fields are fetched again for every
     * test. The alarms field is the manager whose shadow the tests query for scheduled alarms.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    private final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    /**
     * The fixed values matter to later checks: 555-2, the second number, is what the detail
     * dialog's Call button dials, and 51.5,-0.12 becomes the geo URI of Directions. The new row's
     * id is parsed from the last path segment of the URI that insert returns.
     */
    private long doctor(String name) {
        return Long.parseLong(resolver.insert(Table.Doctor.CONTENT_URI, Table.Doctor.createValues(name, "Cardiology",
                "1 Main St\n", "", "555-1", "555-2", 51.5, -0.12)).getLastPathSegment());
    }

    private long patient(String name) {
        return Long.parseLong(resolver.insert(Table.Patient.CONTENT_URI,
                Table.Patient.createValues(name, 0L, 0, "")).getLastPathSegment());
    }

    /**
     * The notes argument may be null, which the no-notes dialog test relies on.
     */
    private long appointment(long doctor, long time, String notes, long patient) {
        return Long.parseLong(resolver.insert(Table.Appointment.CONTENT_URI,
                Table.Appointment.createValues(doctor, time, notes, patient)).getLastPathSegment());
    }

    /** Rows: _id, doctor_id, date_time, notes, patient_id. */
    private Cursor rows() {
        // Ordering by _id puts rows in insertion order, and callers read the columns by index: 0
        // is _id, 2 is date_time, 3 is notes and 4 is patient_id.
        return resolver.query(Table.Appointment.CONTENT_URI, new String[] { "_id", "doctor_id", "date_time", "notes",
                "patient_id" }, null, null, "_id");
    }

    /**
     * Checks that the intent targets the expected class before building the activity, so a wrong
     * navigation fails here instead of running checks on the wrong screen; setup() takes the
     * activity through create, start and resume.
     */
    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Showing a DialogFragment is committed later, so the method waits until the fragment exists
     * and has its view, then looks it up again to return that view. Callers must pass the exact
     * tag: the notification screen uses "Dialog" where the other screens use "dialog".
     */
    public static View dialog(FragmentActivity activity, String tag) {
        TestSupport.idleUntil(() -> {
            DialogFragment d = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
            return d != null && d.getView() != null;
        });
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Each spinner item is a Cursor row, and the first row whose "name" column equals the given
     * name is selected. When nothing matches, the test fails with an AssertionError.
     */
    private static void select(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getCount(); i++) {
            Cursor c = (Cursor) spinner.getItemAtPosition(i);
            if (name.equals(c.getString(c.getColumnIndex("name")))) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError(name + " not in the spinner");
    }

    /** Clicks an item of the action mode open on the activity's action bar (shared with the doctor and medicine tests). */
    public static void clickActionModeItem(Activity activity, int id) {
        // Action modes expose no public getter for the open mode, so the private mActionMode field
        // of the action bar is read by reflection. performIdentifierAction returns false when no
        // handler takes the item, and the assertion then fails.
        android.view.ActionMode mode = ReflectionHelpers.getField(activity.getActionBar(), "mActionMode");
        assertTrue(mode.getMenu().performIdentifierAction(id, 0));
    }

    @Test
    public void addFromMainMenuPicksDateTimeSavesAndSetsTheAlarm() {
        doctor("Dr Who");
        patient("Ann");
        ReminderInstancesActivity main = Robolectric.buildActivity(ReminderInstancesActivity.class).setup().get();
        // The add-appointment item of the main screen's menu starts the form, and that form is
        // built from the recorded intent.
        shadowOf(main).clickMenuItem(R.id.menu_reminder_instances_add_appointment);
        AppointmentActivity form = start(AppointmentActivity.class, shadowOf(main).getNextStartedActivity());
        Spinner spDoctor = (Spinner) form.findViewById(R.id.spDoctor);
        Spinner spPatient = (Spinner) form.findViewById(R.id.spPatient);
        // One doctor and one patient were inserted, yet each spinner is awaited at a count of 2,
        // so each spinner holds one entry more than the rows inserted here.
        assertTrue(TestSupport.idleUntil(() -> spDoctor.getCount() == 2 && spPatient.getCount() == 2));
        select(spDoctor, "Dr Who");
        select(spPatient, "Ann");
        ((EditText) form.findViewById(R.id.etNotes)).setText("fasting");

        form.findViewById(R.id.btnDateTime).performClick();
        View picker = dialog(form, "dialog");
        // The picker receives the calendar fields of when plus 10:30, and the saved date_time must
        // then equal when exactly, as the check further down asserts.
        long when = day(1, 10, 30);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(when);
        ((DatePicker) picker.findViewById(R.id.dtDate)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) picker.findViewById(R.id.tpTime)).setCurrentHour(10);
        ((TimePicker) picker.findViewById(R.id.tpTime)).setCurrentMinute(30);
        picker.findViewById(R.id.btnDone).performClick();
        TestSupport.idle();
        // After Done the button label shows the chosen time, which shows the picked value reached
        // the form.
        assertTrue(((Button) form.findViewById(R.id.btnDateTime)).getText().toString().contains("10:30"));

        shadowOf(form).clickMenuItem(R.id.menu_dialog_save);
        assertTrue(TestSupport.idleUntil(form::isFinishing));
        try (Cursor row = rows()) {
            assertTrue(row.moveToFirst());
            assertEquals(when, row.getLong(2));
            assertEquals("fasting", row.getString(3));
        }
        // Saving also sets the appointment alarm at the appointment's own time.
        assertEquals(when, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void listFromSideMenuOpensTheDetailDialogWithCallDirectionsAndEdit() {
        long doctor = doctor("Dr Who");
        long ann = patient("Ann");
        long when = day(2, 9, 0);
        long id = appointment(doctor, when, "bring x-rays", ann);
        ReminderInstancesActivity main = Robolectric.buildActivity(ReminderInstancesActivity.class).setup().get();
        ((ListView) main.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        AppointmentsActivity list = start(AppointmentsActivity.class, shadowOf(main).getNextStartedActivity());
        ListView lv = (ListView) list.findViewById(R.id.lvListView);
        assertTrue(TestSupport.idleUntil(() -> lv.getChildCount() == 1));
        assertEquals("Dr Who", text(lv.getChildAt(0), android.R.id.text1));
        assertTrue(text(lv.getChildAt(0), android.R.id.text2).contains("9:00"));
        shadowOf(list).clickMenuItem(R.id.menu_appointments_add_appointment);
        // The add item is only checked to target the form; that activity is not built.
        assertEquals(AppointmentActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // The row id is passed as the item id, and that id selects the appointment the detail
        // dialog loads.
        lv.performItemClick(lv.getChildAt(0), 0, id);
        View d = dialog(list, "dialog");
        assertTrue(TestSupport.idleUntil(() -> "Dr Who".equals(text(d, R.id.tvDoctor))));
        assertEquals("Ann", text(d, R.id.tvPatientName));
        assertEquals("bring x-rays", text(d, R.id.tvNotes));
        d.findViewById(R.id.btnCall).performClick();
        Intent call = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dialog dials 555-2, the second number given to the doctor helper, with ACTION_CALL.
        assertEquals("tel:555-2", call.getData().toString());
        d.findViewById(R.id.btnDirections).performClick();
        assertTrue(shadowOf(list).getNextStartedActivity().getData().toString().startsWith("geo:51.5,-0.12"));
        d.findViewById(R.id.btnEdit).performClick();

        AppointmentActivity form = start(AppointmentActivity.class, shadowOf(list).getNextStartedActivity());
        EditText notes = (EditText) form.findViewById(R.id.etNotes);
        Spinner spDoctor = (Spinner) form.findViewById(R.id.spDoctor);
        // A selected doctor id equal to the stored one shows the form has loaded the existing
        // appointment before the notes are edited.
        assertTrue(TestSupport.idleUntil(() -> spDoctor.getSelectedItemId() == doctor));
        assertEquals("bring x-rays", notes.getText().toString());
        notes.setText("no x-rays");
        shadowOf(form).clickMenuItem(R.id.menu_dialog_save);
        assertTrue(TestSupport.idleUntil(form::isFinishing));
        try (Cursor row = rows()) {
            // Exactly one row with the same time and patient shows that saving an edit updates the
            // row and does not insert a new one.
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals("no x-rays", row.getString(3));
            assertEquals(when, row.getLong(2));
            assertEquals(ann, row.getLong(4));
        }
    }

    @Test
    public void aMainScreenRowOpensTheDialogAndItsLongPressDeletesTheCheckedAndMovesTheAlarm() {
        // With the filter preference at 2 and appointments on days 0, 1 and 2, the main screen's
        // list shows exactly one row, today's, as the wait below expects.
        new Preferences(context).setInt("FILTER_SELECTED", 2);
        long doctor = doctor("Dr Who");
        long ann = patient("Ann");
        long today = appointment(doctor, day(0, 12, 0), "today", ann);
        appointment(doctor, day(1, 12, 0), "tomorrow", ann);
        long kept = appointment(doctor, day(2, 12, 0), "kept", ann);
        ReminderInstancesActivity main = Robolectric.buildActivity(ReminderInstancesActivity.class).setup().get();
        ListView instances = (ListView) main.findViewById(R.id.lvInstances);
        assertTrue(TestSupport.idleUntil(() -> instances.getChildCount() == 1));
        instances.performItemClick(instances.getChildAt(0), 0, today);
        View d = dialog(main, "dialog");
        assertTrue(TestSupport.idleUntil(() -> "today".equals(text(d, R.id.tvNotes))));
        // The long-press listener is called directly. It starts the appointments list with DELETE
        // set to true and does not act on the open dialog.
        instances.getOnItemLongClickListener().onItemLongClick(instances, instances.getChildAt(0), 0, today);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra(AppointmentsActivity.DELETE, false));

        AppointmentsActivity list = start(AppointmentsActivity.class, intent);
        ListView lv = (ListView) list.findViewById(R.id.lvListView);
        // Delete mode lists all three appointments, not only the one shown on the main screen.
        assertTrue(TestSupport.idleUntil(() -> lv.getChildCount() == 3));
        // The shared dose row shows only its check box and texts here.
        for (int view : new int[] { R.id.imgSnoozed, R.id.imgMissed, R.id.btnMetrics }) {
            assertEquals(View.GONE, lv.getChildAt(0).findViewById(view).getVisibility());
        }
        ((CheckBox) lv.getChildAt(0).findViewById(R.id.chkDone)).setChecked(true);
        ((CheckBox) lv.getChildAt(1).findViewById(R.id.chkDone)).setChecked(true);
        clickActionModeItem(list, R.id.contextual_delete);
        assertTrue(TestSupport.idleUntil(list::isFinishing));
        try (Cursor row = rows()) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals(kept, row.getLong(0));
        }
        // Once the two are deleted, the alarm moves to the only appointment left, day 2 at 12:00.
        assertEquals(day(2, 12, 0), shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
    }

    /** Holds a finger on the list's first row past the long-press time, then lifts it once the list has its rows again. */
    private static void longPress(ListView lv) {
        // Both events share one down time, so the UP ends the gesture the DOWN began.
        long t = SystemClock.uptimeMillis();
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Advancing the main looper's clock by a second passes the long-press timeout while the
        // finger is still down, so the long press fires before the UP arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Entering delete mode can rebuild the list's rows, so the UP is sent only once rows exist
        // again. Otherwise the UP could be lost, or be taken as an item click.
        assertTrue(TestSupport.idleUntil(() -> lv.getChildCount() > 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        TestSupport.idle();
    }

    @Test
    public void aLongPressEntersDeleteModeWithoutAlsoOpeningTheAppointment() {
        appointment(doctor("Dr Who"), day(0, 12, 0), "today", patient("Ann"));
        AppointmentsActivity list = Robolectric.buildActivity(AppointmentsActivity.class).setup().get();
        ListView lv = (ListView) list.findViewById(R.id.lvListView);
        assertTrue(TestSupport.idleUntil(() -> lv.getChildCount() == 1));
        longPress(lv);
        // A check box in the row shows delete mode is on, and no "dialog" fragment shows the press
        // did not also open the appointment.
        assertNotNull(lv.getChildAt(0).findViewById(R.id.chkDone));
        assertNull(list.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void theDialogOfAnAppointmentWithoutNotesHidesTheNotes() {
        long id = appointment(doctor("Dr Who"), day(1, 9, 0), null, patient("Ann"));
        AppointmentsActivity list = Robolectric.buildActivity(AppointmentsActivity.class).setup().get();
        // The dialog is shown directly with a new instance for the id, without a list click.
        list.showDialog(AppointmentDialogFragment.newInstance(id, true), "dialog");
        View d = dialog(list, "dialog");
        assertTrue(TestSupport.idleUntil(() -> "Ann".equals(text(d, R.id.tvPatientName))));
        // With null notes the notes view is GONE, not just empty.
        assertEquals(View.GONE, d.findViewById(R.id.tvNotes).getVisibility());
    }

    @Test
    public void theAlarmBroadcastPostsTheNotificationThatListsTheAppointments() throws Exception {
        long id = appointment(doctor("Dr Who"), day(1, 8, 15), "", patient("Ann"));
        ScheduleAppointmentAlarm.scheduleNextAlarm(context);
        // Sending the scheduled PendingIntent by hand stands in for the alarm firing, with no need
        // to advance the clock.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        TestSupport.idle();

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(2381990);
        assertNotNull(n);
        assertEquals(context.getString(R.string.doctor_appointment), shadowOf(n).getContentText().toString());
        // The notification's content intent, taken from its saved intent, opens the appointment
        // list screen.
        AppointmentNotificationActivity screen = start(AppointmentNotificationActivity.class,
                shadowOf(n.contentIntent).getSavedIntent());
        ListView lv = (ListView) screen.findViewById(R.id.lvListView);
        assertTrue(TestSupport.idleUntil(() -> lv.getChildCount() == 1));
        assertEquals("Dr Who", text(lv.getChildAt(0), android.R.id.text1));
        lv.performItemClick(lv.getChildAt(0), 0, id);
        View d = dialog(screen, "Dialog");
        assertTrue(TestSupport.idleUntil(() -> "Dr Who".equals(text(d, R.id.tvDoctor))));
        // Opened from the notification, the dialog hides Edit.
        assertEquals(View.GONE, d.findViewById(R.id.btnEdit).getVisibility());
    }

    @Test
    public void theNextAlarmIsTheEarliestUnattendedFutureAppointment() {
        Preferences p = new Preferences(context);
        long doctor = doctor("Dr Who");
        long ann = patient("Ann");
        // This fixture covers each case the scheduler must skip: a past appointment, one marked
        // attended, and two future ones inserted with the later first. Choosing day 2 therefore
        // shows the choice goes by time, not by insertion order.
        appointment(doctor, day(-1, 9, 0), "past", ann);
        long attended = appointment(doctor, day(1, 8, 0), "attended", ann);
        resolver.update(Table.Appointment.CONTENT_URI, Table.Appointment.createValues(true), "_id=?",
                new String[] { Long.toString(attended) });
        appointment(doctor, day(3, 9, 0), "later", ann);
        long next = appointment(doctor, day(2, 9, 0), "next", ann);

        ScheduleAppointmentAlarm.scheduleNextAlarm(context);
        // Only one alarm is ever pending, the earliest one, and its time is also saved in the
        // APPOINTMENT_ALARM_TIME preference.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(day(2, 9, 0), shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
        assertEquals(day(2, 9, 0), p.getLong("APPOINTMENT_ALARM_TIME", 0L));

        // Its deletion moves the alarm on to the next; with none left the alarm is cancelled.
        resolver.delete(Table.Appointment.CONTENT_URI, "_id=?", new String[] { Long.toString(next) });
        ScheduleAppointmentAlarm.scheduleNextAlarm(context);
        assertEquals(day(3, 9, 0), shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
        resolver.delete(Table.Appointment.CONTENT_URI, "notes=?", new String[] { "later" });
        ScheduleAppointmentAlarm.scheduleNextAlarm(context);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        // With no appointment to alarm for, the stored time becomes -1 and the pending alarm is
        // cancelled.
        assertEquals(-1L, p.getLong("APPOINTMENT_ALARM_TIME", 0L));

        // Notifications off: nothing is scheduled.
        appointment(doctor, day(4, 9, 0), "off", ann);
        // With notifications disabled, even the future day-4 appointment schedules no alarm.
        p.setBoolean("NOTIFICATION_ENABLED", false);
        ScheduleAppointmentAlarm.scheduleNextAlarm(context);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
