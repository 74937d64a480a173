/*
 * Robolectric tests that drive the medicine screens through their activities and check both what
 * the views show and the rows stored behind them. Helpers insert medicines straight through the
 * content resolver and read one medicine row back through the raw query URI. The tests use
 * TestSupport.idleUntil to wait until a list, spinner or form has been filled before acting on it.
 * Each test ends with TestSupport.idle() in the @After method. The tests cover adding, editing and
 * deleting from the side menu, refills and the refill log, validation of the form, and picking
 * medicines for a reminder.
 */
package com.elrivo.rxreminder.medicine;

import static com.elrivo.rxreminder.appointment.AppointmentsTest.clickActionModeItem;
import static com.elrivo.rxreminder.appointment.AppointmentsTest.dialog;
import static com.elrivo.rxreminder.appointment.AppointmentsTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elrivo.rxreminder.R;
import com.elrivo.rxreminder.ReminderDetailActivity;
import com.elrivo.rxreminder.ReminderInstancesActivity;
import com.elrivo.rxreminder.TestSupport;
import com.elrivo.rxreminder.contentprovider.Table;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Medicines: the list, the form and its validation, delete, refills and the selection for a reminder. */
@RunWith(RobolectricTestRunner.class)
public class MedicinesTest {

    @After
    public void settle() {
        TestSupport.idle();
    }

    /**
     * Unit id used for every inserted medicine and expected back as unit_id; the first test shows
     * it is saved from unit spinner position 1 and displayed as "tablet".
     */
    private static final long TABLET = 2;

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * Inserts with how_much "1", unit TABLET and when_to_take 0, and returns the new row id parsed
     * from the last segment of the URI the insert returns.
     */
    private long medicine(String name, double current, double minimum) {
        return Long.parseLong(resolver.insert(Table.Medicine.CONTENT_URI, Table.Medicine.createValues(name, "1", TABLET,
                0, "", current, minimum)).getLastPathSegment());
    }

    /** The medicine's name, how_much, unit_id, when_to_take, current_quantity, minimum_level, deleted. */
    private Object[] row(long id) {
        // The SQL goes in the selection slot of the raw query URI, and the id is bound as a string
        // argument; the assertion fails the test when no row has that id.
        try (Cursor c = resolver.query(Table.PATH_RAW_QUERY_URI, null, "SELECT name, how_much, unit_id, when_to_take, "
                + "current_quantity, minimum_level, deleted FROM medicine WHERE _id = ?", new String[] { "" + id }, null)) {
            assertTrue(c.moveToFirst());
            // Boxed types matter to assertArrayEquals: a double column compares equal only to a
            // Double such as 2.0, unit_id only to a Long such as TABLET, and the int columns only
            // to an Integer.
            return new Object[] { c.getString(0), c.getDouble(1), c.getLong(2), c.getInt(3), c.getDouble(4),
                    c.getDouble(5), c.getInt(6) };
        }
    }

    /**
     * Counts the rows any raw SELECT returns; the tests use it to check that nothing, or exactly
     * one matching row, was inserted.
     */
    private int count(String sql) {
        try (Cursor c = resolver.query(Table.PATH_RAW_QUERY_URI, null, sql, null, null)) {
            return c.getCount();
        }
    }

    private static void set(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Waits until the list has exactly rows child views and fails otherwise; it counts views laid
     * out on screen, not adapter items.
     */
    private static ListView list(Activity a, int rows) {
        ListView lv = (ListView) a.findViewById(R.id.lvListView);
        assertTrue(TestSupport.idleUntil(() -> lv.getChildCount() == rows));
        return lv;
    }

    /**
     * The unit spinner fills after the form starts, so selections and saves wait until it holds at
     * least one entry.
     */
    private MedicineDetailActivity form(Intent intent) {
        MedicineDetailActivity form = start(MedicineDetailActivity.class, intent);
        Spinner unit = (Spinner) form.findViewById(R.id.spUnit);
        assertTrue(TestSupport.idleUntil(() -> unit.getCount() > 0));
        return form;
    }

    private static void fill(Activity form, String name, String howMuch, String current, String minimum) {
        set(form, R.id.etName, name);
        set(form, R.id.etHowMuch, howMuch);
        set(form, R.id.etCurrentQuantity, current);
        set(form, R.id.etMinimumLevel, minimum);
    }

    /**
     * The form finishing is taken as the sign that the save passed validation; a refused save
     * leaves it open and the wait fails.
     */
    private static void save(Activity form) {
        shadowOf(form).clickMenuItem(R.id.menu_medicine_detail_save);
        assertTrue(TestSupport.idleUntil(form::isFinishing));
    }

    @Test
    public void addListEditAndDeleteFromTheSideMenu() {
        ReminderInstancesActivity main = Robolectric.buildActivity(ReminderInstancesActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_reminder_instances_medications);
        // Takes the intent from the medications menu item off the queue, so the next started
        // activity read below is the one from the side list click.
        assertEquals(MedicinesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        ((ListView) main.findViewById(android.R.id.list)).performItemClick(null, 3, 3);
        MedicinesActivity medicines = start(MedicinesActivity.class, shadowOf(main).getNextStartedActivity());
        shadowOf(medicines).clickMenuItem(R.id.menu_medicines_add_medication);
        MedicineDetailActivity form = form(shadowOf(medicines).getNextStartedActivity());
        fill(form, "Aspirin", "2", "3", "5");
        ((Spinner) form.findViewById(R.id.spUnit)).setSelection(1);
        ((Spinner) form.findViewById(R.id.spWhen)).setSelection(2);
        save(form);
        // The database starts empty, so the first medicine gets id 1; when spinner position 2 is
        // stored as when_to_take 2, and unit position 1 is stored as TABLET.
        assertArrayEquals(new Object[] { "Aspirin", 2.0, TABLET, 2, 3.0, 5.0, 0 }, row(1));

        ListView lv = list(medicines, 1);
        View item = lv.getChildAt(0);
        assertEquals("Aspirin", text(item, android.R.id.text1));
        // The second line joins how_much 2.0, the unit name and the label for when_to_take 2.
        assertEquals("2.0 tablet, After meals", text(item, android.R.id.text2));
        assertEquals("Current quantity: 3.0 tablet", text(item, R.id.tvCurrentQuantity));
        // With current quantity 3 below minimum level 5, the refill button shows; after the edit
        // to 8 it is gone.
        assertEquals(View.VISIBLE, item.findViewById(R.id.btnRefill).getVisibility());

        lv.performItemClick(item, 0, 1);
        form = form(shadowOf(medicines).getNextStartedActivity());
        EditText current = (EditText) form.findViewById(R.id.etCurrentQuantity);
        // The edit form loads the row after it starts, so the test waits for the stored quantity
        // before reading or changing any field.
        assertTrue(TestSupport.idleUntil(() -> "3.0".equals(current.getText().toString())));
        assertEquals("Aspirin", text(form.getWindow().getDecorView(), R.id.etName));
        assertEquals(2, ((Spinner) form.findViewById(R.id.spWhen)).getSelectedItemPosition());
        assertEquals(TABLET, ((Spinner) form.findViewById(R.id.spUnit)).getSelectedItemId());
        current.setText("8");
        save(form);
        assertArrayEquals(new Object[] { "Aspirin", 2.0, TABLET, 2, 8.0, 5.0, 0 }, row(1));
        assertTrue(TestSupport.idleUntil(() -> "Current quantity: 8.0 tablet".equals(text(lv.getChildAt(0), R.id.tvCurrentQuantity))));
        assertEquals(View.GONE, lv.getChildAt(0).findViewById(R.id.btnRefill).getVisibility());

        // A long click switches the list to multiple choice; the click that follows checks the
        // row, and the delete item of the action mode acts on it.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 1);
        assertTrue(TestSupport.idleUntil(() -> lv.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE && lv.getChildCount() == 1));
        lv.performItemClick(lv.getChildAt(0), 0, 1);
        clickActionModeItem(medicines, R.id.contextual_delete);
        assertTrue(TestSupport.idleUntil(() -> lv.getCount() == 0));
        // The row is still there with deleted set to 1, while the list no longer shows it.
        assertEquals(1, row(1)[6]);
    }

    @Test
    public void refillRaisesTheStockAndTheLogListsTheNewestFirst() {
        long id = medicine("Aspirin", 2, 5);
        // A refill of 4 logged earlier, with a fixed timestamp, so the log has an older entry to
        // order against.
        resolver.insert(Table.Refill.CONTENT_URI, Table.Refill.createValues(id, 4, 1000000000000L));
        MedicinesActivity medicines = Robolectric.buildActivity(MedicinesActivity.class).setup().get();
        ListView lv = list(medicines, 1);
        lv.getChildAt(0).findViewById(R.id.btnRefill).performClick();
        View d = dialog(medicines, "dialog");
        assertEquals("Aspirin", text(d, R.id.tvName));
        ((EditText) d.findViewById(R.id.etQuantity)).setText("10");
        d.findViewById(R.id.btnRefill).performClick();
        // The stock 2 plus the refill of 10 gives 12; that is above minimum 5, so the refill
        // button hides.
        assertTrue(TestSupport.idleUntil(() -> "Current quantity: 12.0 tablet".equals(text(lv.getChildAt(0), R.id.tvCurrentQuantity))));
        assertEquals(12.0, row(id)[4]);
        assertEquals(View.GONE, lv.getChildAt(0).findViewById(R.id.btnRefill).getVisibility());

        shadowOf(medicines).clickMenuItem(R.id.menu_medicines_refill_log);
        RefillLogActivity log = start(RefillLogActivity.class, shadowOf(medicines).getNextStartedActivity());
        ListView refills = list(log, 2);
        // The refill just made is listed above the one inserted before it; the refill amounts are
        // shown without a decimal part.
        assertEquals("10 tablet of Aspirin", text(refills.getChildAt(0), android.R.id.text1));
        assertEquals("4 tablet of Aspirin", text(refills.getChildAt(1), android.R.id.text1));
    }

    @Test
    public void theReminderFormsMedicinesStartCheckedANewOneIsAddedAndAcceptReturnsTheChecked() {
        long aspirin = medicine("Aspirin", 10, 1);
        long zinc = medicine("Zinc", 10, 1);
        ReminderInstancesActivity main = Robolectric.buildActivity(ReminderInstancesActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_reminder_instances_add_reminder);
        ReminderDetailActivity reminder = start(ReminderDetailActivity.class, shadowOf(main).getNextStartedActivity());
        reminder.findViewById(R.id.btnAddMedication).performClick();
        Intent pick = shadowOf(reminder).getNextStartedActivityForResult().intent;
        MedicineSelectionActivity selection = start(MedicineSelectionActivity.class, pick);
        ListView lv = list(selection, 2);
        // The new reminder has no medicines yet, so nothing starts checked.
        assertEquals(0, lv.getCheckedItemCount());
        lv.performItemClick(lv.getChildAt(0), 0, aspirin);
        shadowOf(selection).clickMenuItem(R.id.menu_medicine_selection_accept);
        assertTrue(selection.isFinishing());
        // Hands the selection's result back to the reminder form, so the next pick starts with
        // Aspirin checked.
        shadowOf(reminder).receiveResult(pick, Activity.RESULT_OK, shadowOf(selection).getResultIntent());

        reminder.findViewById(R.id.btnAddMedication).performClick();
        pick = shadowOf(reminder).getNextStartedActivityForResult().intent;
        selection = start(MedicineSelectionActivity.class, pick);
        ListView again = list(selection, 2);
        assertTrue(TestSupport.idleUntil(() -> again.isItemChecked(0)));
        assertFalse(again.isItemChecked(1));

        shadowOf(selection).clickMenuItem(R.id.menu_medicine_selection_add_medication);
        MedicineDetailActivity form = form(shadowOf(selection).getNextStartedActivity());
        fill(form, "Bandage", "1", "4", "1");
        save(form);
        // The new medicine appears in the open selection list at position 1, between Aspirin and
        // Zinc.
        ListView three = list(selection, 3);
        assertEquals("Bandage", text(three.getChildAt(1), android.R.id.text1));
        three.performItemClick(three.getChildAt(1), 1, three.getItemIdAtPosition(1));
        shadowOf(selection).clickMenuItem(R.id.menu_medicine_selection_accept);
        // The accepted ids come back as a long array extra, holding both the earlier check and the
        // new one.
        long[] ids = shadowOf(selection).getResultIntent().getLongArrayExtra(MedicineSelectionActivity.MEDICINES);
        // Sorted because only the set of ids is asserted, not their order.
        Arrays.sort(ids);
        // Bandage was inserted right after Zinc, so its id is zinc + 1.
        assertArrayEquals(new long[] { aspirin, zinc + 1 }, ids);
    }

    @Test
    public void theFormRefusesMissingOrNonNumericFieldsWithTheirMessages() {
        MedicineDetailActivity form = form(new Intent(context, MedicineDetailActivity.class));
        String missing = context.getString(R.string.message_field_missing);
        String number = context.getString(R.string.message_field_incorrect_number);
        // Each case breaks one field; a blank name " " counts as missing, and "1,5" with a comma
        // is not accepted as a number.
        String[][] cases = {
                // name, how much, current, minimum, message
                { " ", "1", "1", "1", String.format(missing, context.getString(R.string.name)) },
                { "A", "", "1", "1", String.format(missing, context.getString(R.string.how_much)) },
                { "A", "two", "1", "1", String.format(number, context.getString(R.string.how_much)) },
                { "A", "1", " ", "1", String.format(missing, context.getString(R.string.current_quantity)) },
                { "A", "1", "1,5", "1", String.format(number, context.getString(R.string.current_quantity)) },
                { "A", "1", "1", "", String.format(missing, context.getString(R.string.minimum_level)) },
                { "A", "1", "1", "x", String.format(number, context.getString(R.string.minimum_level)) }, };
        // Every refused save must raise its toast and leave the form open, so all seven cases run
        // against the same form.
        for (String[] c : cases) {
            fill(form, c[0], c[1], c[2], c[3]);
            shadowOf(form).clickMenuItem(R.id.menu_medicine_detail_save);
            TestSupport.idle();
            assertEquals(c[4], ShadowToast.getTextOfLatestToast());
            assertFalse(form.isFinishing());
        }
        // No refused case may have stored a row.
        assertEquals(0, count("SELECT _id FROM medicine"));
        // Decimal amounts and a zero minimum level pass validation.
        fill(form, "A", "0.5", "1.5", "0");
        save(form);
        assertEquals(1, count("SELECT _id FROM medicine WHERE how_much = 0.5 AND current_quantity = 1.5"));
    }

    @Test
    public void theStockAfterARefillAddsTheAmountToThatMedicineOnly() {
        long id = medicine("Aspirin", 1.5, 5);
        long other = medicine("Zinc", 1, 5);
        MedicinesActivity medicines = Robolectric.buildActivity(MedicinesActivity.class).setup().get();
        ListView lv = list(medicines, 2);
        // Empty and "ten" are refused and leave 1.5; "2.5" raises it to 4.0; "6" raises that to
        // 10.0.
        String[] amounts = { "", "ten", "2.5", "6" };
        double[] stock = { 1.5, 1.5, 4.0, 10.0 };
        String[] messages = { String.format(context.getString(R.string.message_field_missing), context.getString(R.string.quantity)),
                String.format(context.getString(R.string.message_field_incorrect_number), context.getString(R.string.quantity)),
                null, null };
        for (int i = 0; i < amounts.length; i++) {
            // Clears earlier toasts, so a refill that is accepted shows as a null latest toast.
            ShadowToast.reset();
            // The first row is Aspirin, the medicine whose stock the loop tracks.
            lv.getChildAt(0).findViewById(R.id.btnRefill).performClick();
            View d = dialog(medicines, "dialog");
            ((EditText) d.findViewById(R.id.etQuantity)).setText(amounts[i]);
            d.findViewById(R.id.btnRefill).performClick();
            TestSupport.idle();
            assertEquals(stock[i], row(id)[4]);
            assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
        }
        // The other medicine keeps its quantity of 1.
        assertEquals(1.0, row(other)[4]);
        // Only the two accepted refills are logged.
        assertEquals(2, count("SELECT _id FROM refill WHERE medicine_id = " + id));
    }
}
