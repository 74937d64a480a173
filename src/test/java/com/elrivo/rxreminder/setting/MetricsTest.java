/*
 * Tests of the metrics settings screen and of the metric selection screen opened from a reminder.
 * saveMetric builds the metric form from the intent that the given screen started last, types a
 * name, saves and waits for the form to close. Positions rely on the nine metrics the list shows
 * before any are added, so new metrics start at position 9. The second test follows the ids from
 * the reminder's metrics column into the checked items, changes them, and checks that accepting
 * and saving writes the new ids back.
 */
package com.elrivo.rxreminder.setting;

import static com.elrivo.rxreminder.setting.PatientsTest.insert;
import static com.elrivo.rxreminder.setting.PatientsTest.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.elrivo.rxreminder.R;
import com.elrivo.rxreminder.ReminderDetailActivity;
import com.elrivo.rxreminder.ReminderInstancesActivity;
import com.elrivo.rxreminder.TestSupport;
import com.elrivo.rxreminder.contentprovider.Table;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Metrics listed, added, edited and deleted, and chosen for a reminder. */
@RunWith(RobolectricTestRunner.class)
public class MetricsTest {

    @After
    public void settle() {
        TestSupport.idle();
    }

    private static void saveMetric(Activity from, String name) {
        // Reading the next started intent removes it from the queue, so each call uses the intent
        // from the latest add or item click.
        MetricActivity form = Robolectric.buildActivity(MetricActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        ((EditText) form.findViewById(R.id.etName)).setText(name);
        shadowOf(form).clickMenuItem(R.id.menu_dialog_save);
        assertTrue(TestSupport.idleUntil(form::isFinishing));
    }

    @Test
    public void addEditAndDeleteMetrics() {
        MetricsActivity metrics = SettingsTest.fromSideMenu(7, MetricsActivity.class);
        ListView list = (ListView) metrics.findViewById(R.id.lvListView);
        shadowOf(metrics).clickMenuItem(R.id.menu_units_add_unit);
        // Peeks rather than takes, so the empty form built here and the saveMetric call below both
        // use this same add intent.
        Intent add = shadowOf(metrics).peekNextStartedActivity();
        MetricActivity empty = Robolectric.buildActivity(MetricActivity.class, add).setup().get();
        shadowOf(empty).clickMenuItem(R.id.menu_dialog_save);
        // Saving with no name shows the missing-name toast and stores nothing.
        assertEquals(empty.getString(R.string.message_name_missing), ShadowToast.getTextOfLatestToast());
        saveMetric(metrics, "Weight");
        shadowOf(metrics).clickMenuItem(R.id.menu_units_add_unit);
        saveMetric(metrics, "Pulse");
        // Nine metrics plus Weight and Pulse make 11, with the new ones last in the order they
        // were added.
        assertTrue(TestSupport.idleUntil(() -> list.getCount() == 11) && SettingsTest.rowTexts(list).endsWith("Weight \nPulse \n"));

        // Position 9 is Weight; clicking it opens its edit form, which saveMetric renames.
        list.performItemClick(null, 9, list.getItemIdAtPosition(9));
        saveMetric(metrics, "Body weight");
        assertTrue(TestSupport.idleUntil(() -> SettingsTest.rowTexts(list).endsWith("Body weight \nPulse \n")));

        // A long click on Pulse at position 10 starts multiple choice; the following click checks
        // it for the delete.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 10, list.getItemIdAtPosition(10));
        assertTrue(TestSupport.idleUntil(() -> list.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE && list.getCount() == 11));
        list.performItemClick(null, 10, list.getItemIdAtPosition(10));
        PatientsTest.clickActionModeItem(metrics, R.id.contextual_delete);
        assertTrue(TestSupport.idleUntil(() -> list.getCount() == 10));
        // The rows are ordered by _id, so Pulse is gone and Body weight is now the last name.
        assertTrue(rows(Table.Metric.CONTENT_URI, new String[] { "name" }, null).endsWith("\nBody weight\n"));
    }

    @Test
    public void chosenMetricsStartCheckedAndAcceptHandsTheIdsBack() {
        long weight = insert(Table.Metric.CONTENT_URI, Table.Metric.createValues("Weight"));
        insert(Table.Metric.CONTENT_URI, Table.Metric.createValues("Sugar"));
        long pulse = insert(Table.Metric.CONTENT_URI, Table.Metric.createValues("Pulse"));
        // The reminder's metrics column holds the ids of Weight and Pulse joined by a comma; the
        // medicines column holds the id of a medicine inserted inline.
        long reminder = insert(Table.Reminder.CONTENT_URI,
                Table.Reminder.createValues("Pills", 1, 0, 0, 1, "" + insert(Table.Medicine.CONTENT_URI,
                        Table.Medicine.createValues("Aspirin", "1", 2, 0, "", 10, 2)), "800", 1, "", weight + "," + pulse));
        ReminderInstancesActivity main = Robolectric.buildActivity(ReminderInstancesActivity.class).setup().get();
        ReminderDetailActivity.launchActivity(main, reminder, true);
        ReminderDetailActivity detail = Robolectric.buildActivity(ReminderDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        EditText name = (EditText) detail.findViewById(R.id.etName);
        assertTrue(TestSupport.idleUntil(() -> name.getText().toString().equals("Pills")));

        detail.findViewById(R.id.btnMetrics).performClick();
        ShadowActivity.IntentForResult request = shadowOf(detail).getNextStartedActivityForResult();
        MetricSelectionActivity selection = Robolectric.buildActivity(MetricSelectionActivity.class, request.intent).setup().get();
        ListView list = (ListView) selection.findViewById(R.id.lvListView);
        assertTrue(TestSupport.idleUntil(() -> list.getCheckedItemIds().length == 2));
        // Weight and Pulse sit at positions 9 and 11, with Sugar unchecked between them.
        assertArrayEquals(new long[] { weight, pulse }, list.getCheckedItemIds());

        shadowOf(selection).clickMenuItem(R.id.menu_metric_selection_add_metric);
        saveMetric(selection, "Temperature");
        // Nine metrics plus the three inserted and Temperature make 13.
        assertTrue(TestSupport.idleUntil(() -> list.getCount() == 13));
        // Clicking Weight at position 9 unchecks it; clicking position 12 checks Temperature.
        list.performItemClick(null, 9, weight);
        list.performItemClick(null, 12, list.getItemIdAtPosition(12));
        shadowOf(selection).clickMenuItem(R.id.menu_metric_selection_accept);
        assertTrue(selection.isFinishing());
        Intent result = shadowOf(selection).getResultIntent();
        long temperature = list.getItemIdAtPosition(12);
        // Accepted ids come back in list order: Pulse, then Temperature.
        assertArrayEquals(new long[] { pulse, temperature }, result.getLongArrayExtra(MetricSelectionActivity.METRICS));

        shadowOf(detail).receiveResult(request.intent, shadowOf(selection).getResultCode(), result);
        shadowOf(detail).clickMenuItem(R.id.menu_reminder_detail_save);
        assertTrue(TestSupport.idleUntil(detail::isFinishing));
        // Saving the reminder writes the accepted ids, joined by a comma, into its metrics column.
        assertEquals(pulse + "," + temperature + "\n", rows(Table.Reminder.CONTENT_URI, new String[] { "metrics" }, "_id = " + reminder));
    }
}
