/*
 * Drives the reminders list through Robolectric. The first test reaches the list from the main
 * screen's list, then renames a reminder and changes its hours in the detail and time screens. It
 * checks in the content provider that the done dose is kept and the pending one moves to the new
 * hour, deletes that reminder, and checks that the add action starts a bare detail intent. The
 * second test deletes reminders in bulk twice: from the delete mode that a long press on the main
 * screen's dose list starts, where the list closes itself, and from the plain list's selection,
 * where it stays open. Fixtures are static helpers of the other test classes, and TestSupport
 * idles the main looper between steps and after each test.
 */
package com.elrivo.rxreminder;

import static com.elrivo.rxreminder.DosesTest.clickActionItem;
import static com.elrivo.rxreminder.DosesTest.row;
import static com.elrivo.rxreminder.MainScreenTest.count;
import static com.elrivo.rxreminder.MainScreenTest.day;
import static com.elrivo.rxreminder.MainScreenTest.dose;
import static com.elrivo.rxreminder.MainScreenTest.list;
import static com.elrivo.rxreminder.MainScreenTest.medicine;
import static com.elrivo.rxreminder.MainScreenTest.reminder;
import static com.elrivo.rxreminder.MainScreenTest.start;
import static com.elrivo.rxreminder.MainScreenTest.waitForRows;
import static com.elrivo.rxreminder.ReminderEditTest.follow;
import static com.elrivo.rxreminder.ReminderEditTest.hour;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.elrivo.rxreminder.contentprovider.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The reminders list: edit one (its pending doses rebuilt), delete one or several. */
@RunWith(RobolectricTestRunner.class)
public class RemindersListTest {

    /**
     * Runs after each test so that no query or task still running in the background reaches into
     * the next test's database.
     */
    @After
    public void settle() {
        TestSupport.idle();
    }

    /**
     * Builds and sets up the list screen for the given intent, then idles until the list has at
     * least one row. If nothing loads within the bounded wait, it returns anyway and the caller's
     * assertions fail instead.
     */
    static RemindersActivity open(Intent intent) {
        RemindersActivity activity = Robolectric.buildActivity(RemindersActivity.class, intent).setup().get();
        TestSupport.idleUntil(() -> ((ListView) activity.findViewById(R.id.lvListView)).getCount() > 0);
        return activity;
    }

    /**
     * Each item of the list is a Cursor positioned at that row, so the loop reads one name per row
     * in list order.
     */
    static List<String> names(RemindersActivity activity) {
        ListView lv = (ListView) activity.findViewById(R.id.lvListView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++) {
            Cursor c = (Cursor) lv.getItemAtPosition(i);
            names.add(c.getString(c.getColumnIndex("name")));
        }
        return names;
    }

    @Test
    public void tapOpensAReminderWhoseSavedChangesRebuildItsPendingDoses() {
        // Both reminders use one medicine, and only Morning gets doses. The third argument of dose
        // shows up as the done column read back later: the dose at day(0, 8, 0) is done (1) and
        // the one at day(0, 20, 0) is pending (0).
        long med = medicine("Aspirin", 1, 10, 0);
        long r = reminder("Morning", Long.toString(med), "800,2000,", "");
        reminder("Evening", Long.toString(med), "2000,", "");
        dose(r, day(0, 8, 0), 1);
        dose(r, day(0, 20, 0), 0);
        ReminderInstancesActivity main = start();
        ListView menu = (ListView) main.findViewById(android.R.id.list);
        // Clicking position 0 of the main screen's android.R.id.list starts the reminders screen.
        // Robolectric only records that intent, so open builds the screen from it.
        menu.performItemClick(null, 0, 0);
        RemindersActivity reminders = open(shadowOf(main).getNextStartedActivity());
        assertEquals(Arrays.asList("Morning", "Evening"), names(reminders));

        ListView lv = (ListView) reminders.findViewById(R.id.lvListView);
        // Tapping a row starts the detail screen; as with the list, the recorded intent is built
        // by hand.
        lv.performItemClick(row(lv, 0), 0, lv.getItemIdAtPosition(0));
        ReminderDetailActivity detail = Robolectric.buildActivity(ReminderDetailActivity.class,
                shadowOf(reminders).getNextStartedActivity()).setup().get();
        EditText name = (EditText) detail.findViewById(R.id.etName);
        // Waits for the loaded name, so that the new text is typed on top of the reminder as
        // loaded.
        TestSupport.idleUntil(() -> name.getText().toString().equals("Morning"));
        name.setText("Morning pills");
        detail.findViewById(R.id.btnReminderDetails).performClick();
        // In the time screen reached by the details button, the hours 8 and 20 start selected. The
        // clicks on 20 and 21 leave 8 and 21, as the dose check below shows.
        follow(detail, time -> {
            assertTrue(hour(time, 8).isSelected());
            assertTrue(hour(time, 20).isSelected());
            hour(time, 20).findViewById(R.id.btnHour).performClick();
            hour(time, 21).findViewById(R.id.btnHour).performClick();
            shadowOf(time).clickMenuItem(R.id.menu_reminder_time_save);
        });
        shadowOf(detail).clickMenuItem(R.id.menu_reminder_detail_save);
        // Saving finishes the detail. The list then reloads, so the next wait is for the new name
        // to reach row 0.
        TestSupport.idleUntil(detail::isFinishing);

        TestSupport.idleUntil(() -> names(reminders).get(0).equals("Morning pills"));
        assertEquals(Arrays.asList("Morning pills", "Evening"), names(reminders));
        List<String> doses = new ArrayList<>();
        // Reads Morning's doses straight from the provider, sorted by date, as date:done strings.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Table.ReminderInstance.CONTENT_URI,
                new String[] { "date", "done" }, "reminder_id=" + r, null, "date")) {
            while (c.moveToNext()) {
                doses.add(c.getLong(0) + ":" + c.getInt(1));
            }
        }
        // The done dose at 8 survives as it was, while the pending dose at 20 is replaced by a
        // pending one at 21.
        assertEquals(Arrays.asList(day(0, 8, 0) + ":1", day(0, 21, 0) + ":0"), doses);

        lv.performItemClick(row(lv, 0), 0, lv.getItemIdAtPosition(0));
        ReminderDetailActivity again = Robolectric.buildActivity(ReminderDetailActivity.class,
                shadowOf(reminders).getNextStartedActivity()).setup().get();
        // Lets the second detail screen finish loading before its delete item is clicked.
        TestSupport.idle();
        shadowOf(again).clickMenuItem(R.id.menu_reminder_detail_delete);
        TestSupport.idleUntil(() -> names(reminders).equals(Arrays.asList("Evening")));
        assertEquals(Arrays.asList("Evening"), names(reminders));
        // Deleting Morning took its doses with it. Evening never had any, so the whole dose table
        // is empty.
        assertEquals(0, count(Table.ReminderInstance.CONTENT_URI, null));

        shadowOf(reminders).clickMenuItem(R.id.menu_reminders_add_reminder);
        Intent add = shadowOf(reminders).getNextStartedActivity();
        assertEquals(ReminderDetailActivity.class.getName(), add.getComponent().getClassName());
        // The add item starts the detail screen with no extras at all.
        assertEquals(null, add.getExtras());
    }

    @Test
    public void deletesSeveralFromTheMainScreensDeleteModeAndOneAfterALongPress() throws Exception {
        long med = medicine("Aspirin", 1, 10, 0);
        // Each of A, B and C gets one pending dose at day(0, 12, 0), so each shows up as a row on
        // the main screen.
        for (String name : new String[] { "A", "B", "C" }) {
            dose(reminder(name, Long.toString(med), "1200,", ""), day(0, 12, 0), 0);
        }
        ReminderInstancesActivity main = start();
        ListView doses = list(main);
        waitForRows(doses, "A", "B", "C");
        // The long-press listener is called directly on the first dose row. The intent it starts
        // carries the DELETE extra set to true.
        doses.getOnItemLongClickListener().onItemLongClick(doses, row(doses, 0), 0, doses.getItemIdAtPosition(0));
        Intent deleteMode = shadowOf(main).getNextStartedActivity();
        assertTrue(deleteMode.getBooleanExtra(RemindersActivity.DELETE, false));

        RemindersActivity reminders = open(deleteMode);
        ListView lv = (ListView) reminders.findViewById(R.id.lvListView);
        // In delete mode, taps select rows: positions 0 and 2 are A and C, which leaves B.
        lv.performItemClick(row(lv, 0), 0, lv.getItemIdAtPosition(0));
        lv.performItemClick(row(lv, 2), 2, lv.getItemIdAtPosition(2));
        clickActionItem(reminders.getSupportFragmentManager().findFragmentById(R.id.fgmtReminders), R.id.contextual_delete);
        // Once the deletion is done, the delete-mode screen finishes by itself.
        TestSupport.idleUntil(reminders::isFinishing);
        assertTrue(reminders.isFinishing());
        // The main screen's list reloads to B alone; one reminder and its single dose remain.
        waitForRows(doses, "B");
        assertEquals(1, count(Table.Reminder.CONTENT_URI, null));
        assertEquals(1, count(Table.ReminderInstance.CONTENT_URI, null));

        // Without the DELETE extra the list opens as usual, and the contextual delete needs a
        // selection first.
        RemindersActivity plain = open(new Intent(RuntimeEnvironment.getApplication(), RemindersActivity.class));
        ListView plainList = (ListView) plain.findViewById(R.id.lvListView);
        // A long press and then a tap on B, the only row, leave it selected for the contextual
        // delete, as the empty tables afterwards show.
        plainList.getOnItemLongClickListener().onItemLongClick(plainList, row(plainList, 0), 0, plainList.getItemIdAtPosition(0));
        TestSupport.idle();
        plainList.performItemClick(row(plainList, 0), 0, plainList.getItemIdAtPosition(0));
        clickActionItem(plain.getSupportFragmentManager().findFragmentById(R.id.fgmtReminders), R.id.contextual_delete);
        TestSupport.idleUntil(() -> plainList.getCount() == 0);
        assertEquals(0, count(Table.Reminder.CONTENT_URI, null));
        assertEquals(0, count(Table.ReminderInstance.CONTENT_URI, null));
        // Unlike delete mode, the plain list stays open after deleting.
        assertFalse(plain.isFinishing());
        // With no names given, this waits for the main screen's dose list to match no rows.
        waitForRows(doses);
    }
}
