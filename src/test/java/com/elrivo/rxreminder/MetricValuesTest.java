/*
 * Drives the metric screens in a simulated Android runtime. Doses are seeded straight through the
 * content provider with helpers from the other tests. The dose list, the metric entry screen and
 * the metric list report are then built and checked against the dose's stored metric_value.
 * Screens load their data in the background, so each check first waits with TestSupport.idleUntil
 * for the list or spinner it reads. A click that starts an activity only records the intent, so
 * each test takes that intent and builds the next activity from it itself.
 */
package com.elrivo.rxreminder;

import static com.elrivo.rxreminder.DosesTest.clickActionItem;
import static com.elrivo.rxreminder.DosesTest.row;
import static com.elrivo.rxreminder.DosesTest.tick;
import static com.elrivo.rxreminder.MainScreenTest.day;
import static com.elrivo.rxreminder.MainScreenTest.list;
import static com.elrivo.rxreminder.MainScreenTest.start;
import static com.elrivo.rxreminder.MainScreenTest.waitForRows;
import static com.elrivo.rxreminder.alarm.ReminderAlarmTest.column;
import static com.elrivo.rxreminder.alarm.ReminderAlarmTest.context;
import static com.elrivo.rxreminder.alarm.ReminderAlarmTest.instance;
import static com.elrivo.rxreminder.alarm.ReminderAlarmTest.reminder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elrivo.rxreminder.commons.Preferences;
import com.elrivo.rxreminder.contentprovider.Table;
import com.elrivo.rxreminder.report.MetricListReportActivity;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Metric values for a taken dose, entered from the main screen and shown in the list report. */
@RunWith(RobolectricTestRunner.class)
public class MetricValuesTest {

    /**
     * Runs pending background work after each test so none of it carries into the next one.
     */
    @After
    public void settle() {
        TestSupport.idle();
    }

    /**
     * A list counts as filled only once an adapter is set and holds at least one row; before then
     * getAdapter() returns null.
     */
    private static boolean filled(ListView list) {
        return list.getAdapter() != null && list.getAdapter().getCount() > 0;
    }

    /** The dose's metric_value as stored. */
    private static String metricValue(long dose) {
        // Reads the dose's own row by its URI, asking only for metric_value; try-with-resources
        // closes the cursor once the string is taken.
        try (Cursor c = context().getContentResolver().query(Uri.withAppendedPath(Table.ReminderInstance.CONTENT_URI,
                Long.toString(dose)), new String[] { "metric_value" }, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /** Types value into the metric screen's first row and saves; waits until the screen closes. */
    private static void saveFirstValue(ReminderInstanceMetricActivity metrics, String value) {
        // Uses the first laid-out child, so callers must wait until the list has children, not
        // merely adapter rows.
        ListView values = (ListView) metrics.findViewById(R.id.lvMetrics);
        EditText edit = (EditText) values.getChildAt(0).findViewById(R.id.etValue);
        edit.requestFocus();
        edit.setText(value);
        shadowOf(metrics).clickMenuItem(R.id.menu_dialog_save);
        // The save may complete in the background, so waiting for isFinishing makes the stored
        // value readable as soon as this returns.
        TestSupport.idleUntil(metrics::isFinishing);
    }

    @Test
    public void metricValuesOfATakenDoseAreSavedAndReported() {
        long reminder = reminder("Morning", "7"); // metric 7: pulse
        Calendar today = Calendar.getInstance();
        // Puts the dose at 00:01 of the current day, so it stays on today's date whatever the time
        // the test runs.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 1);
        long dose = instance(reminder, today.getTimeInMillis());
        Uri doseUri = Uri.withAppendedPath(Table.ReminderInstance.CONTENT_URI, Long.toString(dose));
        // The dose is updated before the main screen is built, so its first load already sees that
        // state; the metrics button is then expected to be visible on its row.
        context().getContentResolver().update(doseUri, Table.ReminderInstance.createValues(1), null, null);
        // Written before the main screen is built, so the screen starts with this filter.
        new Preferences(context()).setInt("FILTER_SELECTED", 2); // all doses of the day

        ActivityController<ReminderInstancesActivity> main =
                Robolectric.buildActivity(ReminderInstancesActivity.class).setup();
        ListView doses = (ListView) main.get().findViewById(R.id.lvInstances);
        TestSupport.idleUntil(() -> filled(doses));
        // Asks the adapter for a fresh view of row 0 instead of a laid-out child, which works even
        // before the list has been measured.
        View row = doses.getAdapter().getView(0, null, doses);
        View btnMetrics = row.findViewById(R.id.btnMetrics);
        assertEquals(View.VISIBLE, btnMetrics.getVisibility());
        btnMetrics.performClick();
        // The click only records the started intent; it is used below to build the metric screen
        // for the dose it names.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();

        ActivityController<ReminderInstanceMetricActivity> metrics =
                Robolectric.buildActivity(ReminderInstanceMetricActivity.class, intent).setup();
        ListView values = (ListView) metrics.get().findViewById(R.id.lvMetrics);
        // Waits for laid-out children rather than adapter rows, because the assertions and
        // saveFirstValue read getChildAt(0).
        TestSupport.idleUntil(() -> values.getChildCount() > 0);
        assertEquals("Morning", ((TextView) metrics.get().findViewById(R.id.tvReminderName)).getText().toString());
        assertEquals(context().getString(R.string.metric_pulse),
                ((TextView) values.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        saveFirstValue(metrics.get(), "72");
        // The stored value is a JSON object keyed by metric id, here key 7 holding the typed
        // string "72".
        assertEquals("{\"7\":\"72\"}", metricValue(dose));

        ActivityController<MetricListReportActivity> report =
                Robolectric.buildActivity(MetricListReportActivity.class).setup();
        Spinner metric = (Spinner) report.get().findViewById(R.id.spMetric);
        // The spinner is used only once its adapter holds all 9 metrics.
        TestSupport.idleUntil(() -> metric.getAdapter() != null && metric.getAdapter().getCount() == 9);
        // Position 6 is zero-based, so it is the seventh entry; the report is expected to list the
        // value saved under key 7 for it.
        metric.setSelection(6);
        ListView list = (ListView) report.get().findViewById(R.id.lvMetrics);
        TestSupport.idleUntil(() -> filled(list));
        View reported = list.getAdapter().getView(0, null, list);
        assertEquals("72", ((TextView) reported.findViewById(android.R.id.text1)).getText().toString());
    }

    /** A fresh value of an unvalued metric, a rotation and an early save keep what is stored. */
    @Test
    public void metricScreenShowsOnlyEachMetricsOwnValueAndKeepsThemAcrossRotationAndAnEarlySave() {
        // The reminder has metrics 6 and 7, but only metric 6 gets a stored value, so the second
        // row covers the empty case.
        long dose = instance(reminder("Morning", "6,7"), System.currentTimeMillis());
        Uri doseUri = Uri.withAppendedPath(Table.ReminderInstance.CONTENT_URI, Long.toString(dose));
        context().getContentResolver().update(doseUri, Table.ReminderInstance.createValues("{\"6\":\"98\"}"), null, null);
        Intent intent = new Intent(context(), ReminderInstanceMetricActivity.class)
                .putExtra(ReminderInstanceMetricActivity.REMINDER_INSTANCE_ID, dose);

        ActivityController<ReminderInstanceMetricActivity> metrics =
                Robolectric.buildActivity(ReminderInstanceMetricActivity.class, intent).setup();
        TestSupport.idleUntil(() -> filled((ListView) metrics.get().findViewById(R.id.lvMetrics)));
        // recreate() stands for a rotation and replaces the activity, so the list is looked up
        // again from the new instance below.
        metrics.recreate();
        ListView values = (ListView) metrics.get().findViewById(R.id.lvMetrics);
        TestSupport.idleUntil(() -> filled(values));
        // One row per metric in "6,7".
        assertEquals(2, values.getAdapter().getCount());
        View row = values.getAdapter().getView(0, null, values);
        assertEquals("98", ((EditText) row.findViewById(R.id.etValue)).getText().toString());
        // Passing the first row back as convertView makes the adapter reuse a view that still
        // shows "98"; the empty text proves row 1 shows its own value and not a leftover.
        row = values.getAdapter().getView(1, row, values);
        assertEquals("", ((EditText) row.findViewById(R.id.etValue)).getText().toString());

        // create().visible() skips start and resume, and nothing idles before the click, so Save
        // runs before the values have loaded; the stored JSON must stay exactly as seeded.
        ActivityController<ReminderInstanceMetricActivity> early =
                Robolectric.buildActivity(ReminderInstanceMetricActivity.class, intent).create().visible();
        shadowOf(early.get()).clickMenuItem(R.id.menu_dialog_save);
        TestSupport.idleUntil(() -> early.get().isFinishing());
        assertEquals("{\"6\":\"98\"}", metricValue(dose));
    }

    /** Saving a ticked pending dose's metric values reloads its day but keeps the tick for Save. */
    @Test
    public void aTickedDoseStaysTickedAfterItsMetricValuesAreSavedAndSaveTakesIt() throws Exception {
        long dose = instance(reminder("Morning", "7"), day(0, 0, 1));
        ReminderInstancesActivity main = start();
        ListView doses = list(main);
        waitForRows(doses, "Morning");
        tick(doses, 0);
        row(doses, 0).findViewById(R.id.btnMetrics).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();

        ActivityController<ReminderInstanceMetricActivity> metrics =
                Robolectric.buildActivity(ReminderInstanceMetricActivity.class, intent).setup();
        ListView values = (ListView) metrics.get().findViewById(R.id.lvMetrics);
        TestSupport.idleUntil(() -> values.getChildCount() > 0);
        // Keeps the cursor shown before the save so the wait below can tell when the day's list
        // has been reloaded with a new one.
        Cursor shown = ((CursorAdapter) doses.getAdapter()).getCursor();
        saveFirstValue(metrics.get(), "72");
        TestSupport.idleUntil(() -> ((CursorAdapter) doses.getAdapter()).getCursor() != shown);
        // The reloaded row must still carry the tick made before the metric screen opened.
        assertTrue(((CheckBox) row(doses, 0).findViewById(R.id.chkDone)).isChecked());

        clickActionItem(main, R.id.menu_dialog_save);
        // Taking the dose is written in the background, so the test waits until done reads 1; the
        // metric value saved earlier must survive the take.
        TestSupport.idleUntil(() -> column(Table.ReminderInstance.CONTENT_URI, dose, "done") == 1);
        assertEquals(1, column(Table.ReminderInstance.CONTENT_URI, dose, "done"));
        assertEquals("{\"7\":\"72\"}", metricValue(dose));
    }
}
