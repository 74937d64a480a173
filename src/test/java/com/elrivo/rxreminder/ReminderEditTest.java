/*
 * Walks through creating a reminder as a user would: from the main screen into the detail editor,
 * then through the schedule, medicine, metric and dosage screens. Each of those screens hands its
 * result back to the editor. The test then checks the stored reminder row, its generated doses and
 * the next scheduled alarm. follow() carries each round trip: it builds the activity the editor
 * recorded as started for a result, lets a lambda drive it, and delivers its result code and data
 * back to the editor. Other tests check the editor's refusal messages in order and that edits
 * survive a recreate.
 */
package com.elrivo.rxreminder;

import static com.elrivo.rxreminder.MainScreenTest.day;
import static com.elrivo.rxreminder.MainScreenTest.insert;
import static com.elrivo.rxreminder.MainScreenTest.list;
import static com.elrivo.rxreminder.MainScreenTest.medicine;
import static com.elrivo.rxreminder.MainScreenTest.start;
import static com.elrivo.rxreminder.MainScreenTest.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.elrivo.rxreminder.contentprovider.Table;
import com.elrivo.rxreminder.medicine.MedicineSelectionActivity;
import com.elrivo.rxreminder.setting.MetricSelectionActivity;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Create a reminder from the main screen, through its schedule, medicine, metric and dosage screens. */
@RunWith(RobolectricTestRunner.class)
public class ReminderEditTest {

    /**
     * Runs pending background work after each test so none of it carries into the next one.
     */
    @After
    public void settle() {
        TestSupport.idle();
    }

    /** Builds the activity that caller started for a result, lets drive() work it, and hands its result back. */
    static Activity follow(Activity caller, java.util.function.Consumer<Activity> drive) {
        // Pops the request recorded most recently, so follow must run right after the click that
        // started the activity for a result.
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        // Builds whichever class the intent names through setup(), so the callee is created and
        // resumed before drive runs.
        Activity callee = Robolectric.buildActivity(activityClass(request.intent), request.intent).setup().get();
        TestSupport.idle();
        drive.accept(callee);
        // drive must end by finishing the callee, for example with its save or accept item;
        // otherwise there would be no result to hand back.
        assertTrue(callee.isFinishing());
        // Delivers the callee's result code and data to the caller's onActivityResult as if the
        // callee had closed, then idles so the caller's follow-up work completes.
        shadowOf(caller).receiveResult(request.intent, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        TestSupport.idle();
        return callee;
    }

    @SuppressWarnings("unchecked")
    private static Class<Activity> activityClass(Intent intent) {
        try {
            // Resolves the class by the component's name; a missing class becomes an
            // AssertionError, so the test fails without a checked exception.
            return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void check(Activity selection, int position, int acceptItem) {
        // Selection lists fill asynchronously, so the wait below holds until the list has more
        // than position rows before that row is checked and the given accept item is clicked.
        ListView lv = (ListView) selection.findViewById(R.id.lvListView);
        TestSupport.idleUntil(() -> lv.getCount() > position);
        lv.setItemChecked(position, true);
        shadowOf(selection).clickMenuItem(acceptItem);
    }

    /** The i-th hour item of the time picker. */
    static ViewGroup hour(Activity timeScreen, int i) {
        // The picker's first child holds one item per hour of the day, so index i is hour i;
        // ReminderRulesTest checks that there are 24 and that item 20 reads 20 or 8.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) timeScreen.findViewById(R.id.mtpTimePicker)).getChildAt(0)).getChildAt(i);
    }

    @Test
    public void newReminderIsSavedWithItsDosesAndAlarmAndShowsOnTheMainScreen() {
        long patient = insert(Table.Patient.CONTENT_URI, Table.Patient.createValues("Ann", 0, 0, ""));
        long med = medicine("Aspirin", 1, 10, 0);
        ReminderInstancesActivity main = start();
        shadowOf(main).clickMenuItem(R.id.menu_reminder_instances_add_reminder);
        Intent open = shadowOf(main).getNextStartedActivity();
        ReminderDetailActivity detail = Robolectric.buildActivity(ReminderDetailActivity.class, open).setup().get();
        TestSupport.idle();

        ((EditText) detail.findViewById(R.id.etName)).setText("Evening pills");
        Spinner spPatient = (Spinner) detail.findViewById(R.id.spPatient);
        // The spinner holds one entry besides the inserted patient; position 1 is that patient, as
        // the patient_id assertion below confirms.
        TestSupport.idleUntil(() -> spPatient.getCount() == 2);
        spPatient.setSelection(1);

        detail.findViewById(R.id.btnReminderDetails).performClick();
        follow(detail, time -> {
            hour(time, 0).findViewById(R.id.btnHour).performClick();   // 12 AM
            hour(time, 0).findViewById(R.id.btnMinute).performClick();
            hour(time, 0).findViewById(R.id.btnMinute).performClick(); // :30
            hour(time, 20).findViewById(R.id.btnHour).performClick();  // 8 PM
            // The end date goes through the date dialog, and its positive button must be clicked
            // for the picker to take the new date.
            time.findViewById(R.id.btnEndDate).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            Calendar end = Calendar.getInstance();
            end.setTimeInMillis(day(1, 0, 0));
            picker.updateDate(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
            picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
            TestSupport.idle();
            shadowOf(time).clickMenuItem(R.id.menu_reminder_time_save);
        });

        detail.findViewById(R.id.btnAddMedication).performClick();
        // peek only inspects the pending request and leaves it for follow() to consume.
        assertEquals(MedicineSelectionActivity.class.getName(),
                shadowOf(detail).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        follow(detail, s -> check(s, 0, R.id.menu_medicine_selection_accept));
        detail.findViewById(R.id.btnMetrics).performClick();
        assertEquals(MetricSelectionActivity.class.getName(),
                shadowOf(detail).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        follow(detail, s -> check(s, 0, R.id.menu_metric_selection_accept));

        ListView meds = (ListView) detail.findViewById(R.id.lvMedications);
        TestSupport.idleUntil(() -> meds.getCount() == 1);
        meds.getAdapter().getView(0, null, meds).findViewById(R.id.btnCustomizeDosage).performClick();
        follow(detail, dosage -> {
            LinearLayout rows = (LinearLayout) dosage.findViewById(R.id.llRoot);
            // The dosage screen shows one row per scheduled time, here 00:30 and 20:00; only the
            // first gets a custom amount.
            assertEquals(2, rows.getChildCount());
            ((EditText) rows.getChildAt(0).findViewById(R.id.etDosage)).setText("2.5");
            shadowOf(dosage).clickMenuItem(R.id.menu_dialog_save);
        });

        shadowOf(detail).clickMenuItem(R.id.menu_reminder_detail_save);
        // Saving completes in the background, so the toast and the stored rows are checked only
        // once the editor is finishing.
        TestSupport.idleUntil(detail::isFinishing);
        assertEquals(detail.getString(R.string.message_reminder_created), ShadowToast.getTextOfLatestToast());

        Cursor r = detail.getContentResolver().query(Table.Reminder.CONTENT_URI, null, null, null, null);
        assertTrue(r.moveToFirst());
        assertEquals("Evening pills", r.getString(r.getColumnIndex("name")));
        assertEquals(patient, r.getLong(r.getColumnIndex("patient_id")));
        // Each time is stored as hour times 100 plus minute, followed by a comma: 00:30 becomes
        // "30" and 20:00 becomes "2000".
        assertEquals("30,2000,", r.getString(r.getColumnIndex("time")));
        assertEquals(Long.toString(med), r.getString(r.getColumnIndex("medicines")));
        // The first entry of the metric selection list is stored as id "1".
        assertEquals("1", r.getString(r.getColumnIndex("metrics")));
        // Custom dosage is nested JSON, medicine id then time key then amount, so only the edited
        // 00:30 row appears, as {"30":2.5}.
        assertEquals("{\"" + med + "\":{\"30\":2.5}}", r.getString(r.getColumnIndex("custom_dosage")));
        r.close();

        // Two times a day from today through the end day give four doses, read back in date order.
        List<Long> expected = Arrays.asList(day(0, 0, 30), day(0, 20, 0), day(1, 0, 30), day(1, 20, 0));
        Cursor c = detail.getContentResolver().query(Table.ReminderInstance.CONTENT_URI, new String[] { "date" },
                null, null, "date");
        List<Long> dates = new ArrayList<>();
        while (c.moveToNext()) {
            dates.add(c.getLong(0));
        }
        c.close();
        assertEquals(expected, dates);

        long now = System.currentTimeMillis();
        // The alarm must target the first of those doses that is still in the future.
        long next = expected.stream().filter(d -> d > now).findFirst().get();
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        assertEquals(next, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);

        // The main screen, still running, must show two rows for the new reminder without being
        // restarted.
        waitForRows(list(main), "Evening pills", "Evening pills");
    }

    @Test
    public void missingNameTimesOrMedicineIsRefusedWithItsMessage() {
        ReminderDetailActivity detail = Robolectric.buildActivity(ReminderDetailActivity.class).setup().get();
        TestSupport.idle();
        // Save refuses in a fixed order, name first, then times, then medicines; each fix moves
        // the message on to the next missing field.
        shadowOf(detail).clickMenuItem(R.id.menu_reminder_detail_save);
        assertEquals("Name is required", ShadowToast.getTextOfLatestToast());

        ((EditText) detail.findViewById(R.id.etName)).setText("Pills");
        shadowOf(detail).clickMenuItem(R.id.menu_reminder_detail_save);
        assertEquals(detail.getString(R.string.reminder_times_required), ShadowToast.getTextOfLatestToast());

        detail.findViewById(R.id.btnReminderDetails).performClick();
        follow(detail, time -> {
            hour(time, 9).findViewById(R.id.btnHour).performClick();
            shadowOf(time).clickMenuItem(R.id.menu_reminder_time_save);
        });
        shadowOf(detail).clickMenuItem(R.id.menu_reminder_detail_save);
        assertEquals("Medicines is required", ShadowToast.getTextOfLatestToast());
        TestSupport.idle();
        // After idling, no reminder row exists, so none of the refused saves wrote anything.
        assertEquals(0, MainScreenTest.count(Table.Reminder.CONTENT_URI, null));
    }

    /** Rotation keeps the schedule's and each dosage row's edits; the dosage screen returns its medicine. */
    @Test
    public void scheduleAndDosageEditsSurviveRotationAndTheDosageResultNamesItsMedicine() {
        // The schedule screen starts with one time, 08:00, and multiplier 1; the two Add clicks
        // bring the multiplier to 3.
        ActivityController<ReminderTimeActivity> time = Robolectric.buildActivity(ReminderTimeActivity.class, new Intent()
                .putExtra(ReminderTimeActivity.TIME, "800,").putExtra(ReminderTimeActivity.MULTIPLIER, 1)).setup();
        time.get().findViewById(R.id.btnAdd).performClick();
        time.get().findViewById(R.id.btnAdd).performClick();
        // recreate() replaces the activity, yet the multiplier field must still read 3 and the
        // saved result must carry it.
        time.recreate();
        assertEquals("3", ((EditText) time.get().findViewById(R.id.etMultiplier)).getText().toString());
        shadowOf(time.get()).clickMenuItem(R.id.menu_reminder_time_save);
        assertEquals(3, shadowOf(time.get()).getResultIntent().getIntExtra(ReminderTimeActivity.MULTIPLIER, 0));

        Activity detail = Robolectric.buildActivity(ReminderDetailActivity.class).setup().get();
        // The dosage screen is opened through its own launcher for medicine 42, with times 08:00
        // and 20:00 and an empty custom dosage; the recorded intent then builds the screen.
        ReminderMedicineDosageActivity.launchActivityForResult(detail, 42, "Aspirin", "tablet", 1, "800,2000,",
                new org.json.JSONObject(), 1);
        ActivityController<ReminderMedicineDosageActivity> dosage = Robolectric.buildActivity(
                ReminderMedicineDosageActivity.class, shadowOf(detail).getNextStartedActivityForResult().intent).setup();
        ((EditText) ((LinearLayout) dosage.get().findViewById(R.id.llRoot)).getChildAt(0).findViewById(R.id.etDosage)).setText("2.5");
        // The edit to the 08:00 row must survive recreate.
        dosage.recreate();
        shadowOf(dosage.get()).clickMenuItem(R.id.menu_dialog_save);
        Intent result = shadowOf(dosage.get()).getResultIntent();
        assertEquals(42, result.getLongExtra(ReminderMedicineDosageActivity.MEDICINE_ID, 0));
        // The result names the medicine passed in and holds only the edited time under key "800";
        // the untouched 20:00 row is absent.
        assertEquals("{\"800\":2.5}", result.getStringExtra(ReminderMedicineDosageActivity.MEDICINE_CUSTOM_DOSAGE));
    }
}
