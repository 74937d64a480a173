/*
 * Tests of the metric graph and metric list reports, run against doses inserted before each test
 * for two patients and two metrics. Each dose carries its values as a JSON object that maps metric
 * ids to value strings. With Ann and the sugar metric chosen, the reports must show only Ann's
 * taken sugar values: 5.5 at t1 and 6.25 at t2. Bob's 7 and Ann's pending 9 must stay out. The
 * graph's series is read by reflection, and the list is compared as joined row texts, including
 * after the list screen is recreated.
 */
package com.elrivo.rxreminder.report;

import static com.elrivo.rxreminder.setting.PatientsTest.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.elrivo.commons.ActivityBase;
import com.elrivo.commons.utility.U;
import com.elrivo.rxreminder.R;
import com.elrivo.rxreminder.TestSupport;
import com.elrivo.rxreminder.contentprovider.Table;
import com.elrivo.rxreminder.setting.SettingsTest;

import org.achartengine.model.TimeSeries;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The metric values of taken doses, for one patient and one metric, drawn and listed. */
@RunWith(RobolectricTestRunner.class)
public class MetricReportTest {

    @After
    public void settle() {
        TestSupport.idle();
    }

    /**
     * Milliseconds in a day.
     */
    private static final long DAY = 86400000L;
    private final long t1 = System.currentTimeMillis() - 3 * DAY;
    /**
     * One day and one hour (3600000 ms) after t1, so the two taken sugar values fall on different
     * days.
     */
    private final long t2 = t1 + DAY + 3600000;
    private long sugar;

    /** A dose of reminder on date, done (1 taken, 0 pending) with these metric values. */
    private static void dose(long reminder, long date, int done, String values) {
        // A dose is made in two steps: the insert takes the reminder and date, and the update then
        // sets done and the values.
        long id = insert(Table.ReminderInstance.CONTENT_URI, Table.ReminderInstance.createValues(Long.toString(reminder), date));
        ContentValues v = Table.ReminderInstance.createValues(done, values);
        RuntimeEnvironment.getApplication().getContentResolver()
                .update(Uri.withAppendedPath(Table.ReminderInstance.CONTENT_URI, Long.toString(id)), v, null, null);
    }

    private static long reminder(String patient) {
        long id = insert(Table.Patient.CONTENT_URI, Table.Patient.createValues(patient, 0, 0, ""));
        // Creates the patient first, then a reminder for that patient, and returns the reminder
        // id.
        return insert(Table.Reminder.CONTENT_URI, Table.Reminder.createValues("R", id, 0, 0, 1, "", "800", 1, "", ""));
    }

    @Before
    public void doses() {
        sugar = insert(Table.Metric.CONTENT_URI, Table.Metric.createValues("Sugar"));
        long pulse = insert(Table.Metric.CONTENT_URI, Table.Metric.createValues("Pulse"));
        long ann = reminder("Ann");
        long bob = reminder("Bob");
        dose(ann, t2, 1, "{\"" + sugar + "\":\"6.25\",\"" + pulse + "\":\"80\"}");
        dose(ann, t1, 1, "{\"" + sugar + "\":\"5.5\"}");
        // Pending, so its sugar value 9 must not be reported.
        dose(ann, t2 + DAY, 0, "{\"" + sugar + "\":\"9\"}");
        // Taken, but it has no sugar value.
        dose(ann, t2 + 2 * DAY, 1, "{\"" + pulse + "\":\"70\"}");
        dose(bob, t2, 1, "{\"" + sugar + "\":\"7\"}");
    }

    /** Picks patient position 1 (Bob) then 0 (Ann) in the action bar and the metric in the report's spinner. */
    private static void choose(Activity report, long metric) {
        // The action bar lists the two patients, Ann at 0 and Bob at 1.
        assertTrue(TestSupport.idleUntil(() -> report.getActionBar().getNavigationItemCount() == 2));
        // Going to Bob first makes the final choice of Ann a change of selection rather than a
        // repeat of the current item.
        report.getActionBar().setSelectedNavigationItem(1);
        TestSupport.idle();
        report.getActionBar().setSelectedNavigationItem(0);
        Spinner spinner = (Spinner) report.findViewById(R.id.spMetric);
        // Waits for more than nine entries; the metrics screen lists nine before any are added, so
        // this also covers Sugar and Pulse.
        assertTrue(TestSupport.idleUntil(() -> spinner.getCount() > 9));
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemIdAtPosition(i) == metric) {
                spinner.setSelection(i);
            }
        }
        TestSupport.idle();
    }

    @Test
    public void graphDrawsTheTakenValuesAndItsMenuOpensTheList() {
        MetricGraphReportActivity graph = SettingsTest.fromSideMenu(2, MetricGraphReportActivity.class);
        MetricGraphReportFragment fragment = (MetricGraphReportFragment) ((ActivityBase) graph).getSupportFragmentManager()
                .findFragmentById(R.id.fgmtMetricGraphReportFragment);
        choose(graph, sugar);
        // The series points run in time order, so t1 comes before t2 even though the t2 dose was
        // inserted first.
        TimeSeries series = ReflectionHelpers.getField(fragment, "_currentSeries");
        assertTrue(TestSupport.idleUntil(() -> series.getItemCount() == 2));
        assertEquals(t1, (long) series.getX(0));
        assertEquals(5.5, series.getY(0), 0);
        assertEquals(t2, (long) series.getX(1));
        assertEquals(6.25, series.getY(1), 0);
        assertEquals(View.VISIBLE, graph.findViewById(R.id.llChart).getVisibility());
        assertEquals(View.GONE, graph.findViewById(R.id.tvNoDataAvailable).getVisibility());

        ((Spinner) graph.findViewById(R.id.spMetric)).setSelection(0);
        assertTrue(TestSupport.idleUntil(() -> graph.findViewById(R.id.tvNoDataAvailable).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, graph.findViewById(R.id.llChart).getVisibility());

        shadowOf(graph).clickMenuItem(R.id.menu_metric_report_list);
        assertEquals(MetricListReportActivity.class.getName(), shadowOf(graph).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listHoldsOnlyThePatientsTakenValuesOfTheMetricNewestFirst() {
        ActivityController<MetricListReportActivity> screen = Robolectric.buildActivity(MetricListReportActivity.class).setup();
        MetricListReportActivity list = screen.get();
        choose(list, sugar);
        ListView values = (ListView) list.findViewById(R.id.lvMetrics);
        // Newest first, each row as value, formatted date and time, and the trailing space
        // rowTexts adds.
        String expected = "6.25 " + U.getFormattedDateTime(t2, false) + " \n5.5 " + U.getFormattedDateTime(t1, false) + " \n";
        assertTrue(TestSupport.idleUntil(() -> SettingsTest.rowTexts(values).equals(expected)));

        // Turned, the screen is made again while the loaders keep their data; it lists them again.
        screen.recreate();
        // The recreated activity is a new instance, so the patient and metric are chosen again on
        // it.
        choose(screen.get(), sugar);
        ListView again = (ListView) screen.get().findViewById(R.id.lvMetrics);
        assertTrue(TestSupport.idleUntil(() -> SettingsTest.rowTexts(again).equals(expected)));
    }
}
