/*
 * Tests of the patients settings screen: adding with validation, editing, and deleting several
 * patients at once. The class also holds static helpers that the other test classes import: insert
 * for rows, rows for dumping a table, clickActionModeItem for the contextual menu and pickDate for
 * the date dialog. Patient 1 is in the table from the start as "-", but the list does not show it.
 * Deleting patients moves their reminders to patient 1.
 */
package com.elrivo.rxreminder.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.elrivo.rxreminder.R;
import com.elrivo.rxreminder.TestSupport;
import com.elrivo.rxreminder.contentprovider.Table;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Patients listed, added and edited through the form, deleted with their reminders moved to patient 1. */
@RunWith(RobolectricTestRunner.class)
public class PatientsTest {

    @After
    public void settle() {
        TestSupport.idle();
    }

    public static long insert(Uri table, ContentValues values) {
        // Returns the new row id, parsed from the last segment of the URI the insert returns.
        return Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver().insert(table, values).getLastPathSegment());
    }

    /** The cursor rows of table matching selection, as "a|b|..." of the columns, one row a line. */
    public static String rows(Uri table, String[] columns, String selection) {
        // Columns are joined with "|" and every row ends with a newline; no matching rows give an
        // empty string.
        StringBuilder s = new StringBuilder();
        // Sorted by _id, so rows come out in the order they were inserted.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(table, columns, selection, null, "_id")) {
            while (c.moveToNext()) {
                for (int i = 0; i < columns.length; i++) {
                    s.append(i == 0 ? "" : "|").append(c.getString(i));
                }
                s.append('\n');
            }
        }
        return s.toString();
    }

    /** Clicks an item of the action mode open on the activity's action bar. */
    static void clickActionModeItem(Activity activity, int id) {
        // The open action mode is read from the action bar's private field; the assertion fails if
        // the mode's menu does not act on the id.
        android.view.ActionMode mode = ReflectionHelpers.getField(activity.getActionBar(), "mActionMode");
        assertTrue(mode.getMenu().performIdentifierAction(id, 0));
    }

    public static void pickDate(int year, int month, int day) {
        // The date picker must be the dialog opened last; month is zero-based, as in Calendar.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        // Clicking the positive button hands the chosen date to the form.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    private static PatientsActivity patients() {
        // Side menu position 4 opens the patients screen.
        return SettingsTest.fromSideMenu(4, PatientsActivity.class);
    }

    private static ListView list(Activity a) {
        ListView list = (ListView) a.findViewById(R.id.lvListView);
        // The wait's result is not asserted, so an empty list is returned after the wait gives up,
        // which the first test relies on.
        TestSupport.idleUntil(() -> list.getCount() > 0);
        return list;
    }

    @Test
    public void addRefusesMissingNameAndFutureBirthThenSaves() {
        PatientsActivity patients = patients();
        // Only patient 1 exists, and it is not listed.
        assertEquals(0, list(patients).getCount());
        shadowOf(patients).clickMenuItem(R.id.menu_patients_add_patient);
        PatientActivity form = Robolectric.buildActivity(PatientActivity.class, shadowOf(patients).getNextStartedActivity()).setup().get();

        shadowOf(form).clickMenuItem(R.id.menu_dialog_save);
        assertEquals(form.getString(R.string.message_name_missing), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.etName)).setText("Ann");
        form.findViewById(R.id.btnDateOfBirth).performClick();
        // January 1 of next year is in the future, so the save is refused with the date-of-birth
        // message.
        pickDate(Calendar.getInstance().get(Calendar.YEAR) + 1, 0, 1);
        shadowOf(form).clickMenuItem(R.id.menu_dialog_save);
        assertEquals(form.getString(R.string.message_invalid_date_of_birth), ShadowToast.getTextOfLatestToast());

        form.findViewById(R.id.btnDateOfBirth).performClick();
        pickDate(1980, 4, 17);
        ((Spinner) form.findViewById(R.id.spBloodGroup)).setSelection(3);
        ((EditText) form.findViewById(R.id.etNotes)).setText("allergic");
        shadowOf(form).clickMenuItem(R.id.menu_dialog_save);
        assertTrue(TestSupport.idleUntil(form::isFinishing));
        Calendar birth = Calendar.getInstance();
        // Clearing first leaves no time of day, so the expected value is midnight of 17 May 1980,
        // month 4 being May when counted from zero.
        birth.clear();
        birth.set(1980, 4, 17);
        assertEquals("Ann|" + birth.getTimeInMillis() + "|3|allergic\n",
                rows(Table.Patient.CONTENT_URI, new String[] { "name", "date_of_birth", "blood_group", "notes" }, "_id != 1"));
        assertEquals(form.getString(R.string.message_patient_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(TestSupport.idleUntil(() -> SettingsTest.rowTexts(list(patients)).equals("Ann \n")));
    }

    @Test
    public void editLoadsThePatientAndSavesTheChange() {
        long ann = insert(Table.Patient.CONTENT_URI, Table.Patient.createValues("Ann", 0, 2, "old"));
        PatientsActivity patients = patients();
        ListView list = list(patients);
        // A click on Ann's row opens the form for her id.
        list.performItemClick(null, 0, ann);
        Intent intent = shadowOf(patients).getNextStartedActivity();
        PatientActivity form = Robolectric.buildActivity(PatientActivity.class, intent).setup().get();
        EditText name = (EditText) form.findViewById(R.id.etName);
        assertTrue(TestSupport.idleUntil(() -> name.getText().toString().equals("Ann")));
        // The stored blood group 2 selects spinner position 2.
        assertEquals(2, ((Spinner) form.findViewById(R.id.spBloodGroup)).getSelectedItemPosition());
        assertEquals("old", ((EditText) form.findViewById(R.id.etNotes)).getText().toString());
        name.setText("Anna");
        shadowOf(form).clickMenuItem(R.id.menu_dialog_save);
        assertTrue(TestSupport.idleUntil(form::isFinishing));
        // Only the name changes; blood group and notes are kept.
        assertEquals("Anna|2|old\n", rows(Table.Patient.CONTENT_URI, new String[] { "name", "blood_group", "notes" }, "_id = " + ann));
    }

    @Test
    public void deleteSeveralMovesTheirRemindersToPatientOne() {
        long ann = insert(Table.Patient.CONTENT_URI, Table.Patient.createValues("Ann", 0, 0, ""));
        long bob = insert(Table.Patient.CONTENT_URI, Table.Patient.createValues("Bob", 0, 0, ""));
        long cy = insert(Table.Patient.CONTENT_URI, Table.Patient.createValues("Cy", 0, 0, ""));
        for (long patient : new long[] { ann, bob, cy }) {
            // One reminder per patient, named after the patient id so each can be traced after the
            // delete.
            insert(Table.Reminder.CONTENT_URI, Table.Reminder.createValues("R" + patient, patient, 0, 0, 1, "", "800", 1, "", ""));
        }
        PatientsActivity patients = patients();
        ListView list = list(patients);
        assertTrue(TestSupport.idleUntil(() -> list.getCount() == 3));
        // The long click switches to multiple choice; the clicks at 645 and 646 check Ann and Cy.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, ann);
        assertTrue(TestSupport.idleUntil(() -> list.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE && list.getCount() == 3));
        list.performItemClick(null, 0, ann);
        list.performItemClick(null, 2, cy);
        clickActionModeItem(patients, R.id.contextual_delete);
        assertTrue(TestSupport.idleUntil(() -> list.getCount() == 1));
        // Ann and Cy are removed from the table, leaving patient 1 and Bob.
        assertEquals("1|-\n" + bob + "|Bob\n", rows(Table.Patient.CONTENT_URI, new String[] { "_id", "name" }, null));
        // The reminders of Ann and Cy now point at patient 1, while Bob's reminder keeps his id.
        assertEquals("R" + ann + "|1\nR" + bob + "|" + bob + "\nR" + cy + "|1\n",
                rows(Table.Reminder.CONTENT_URI, new String[] { "name", "patient_id" }, null));
        // Patient 1 is still not listed, even once it owns the moved reminders.
        assertFalse(SettingsTest.rowTexts(list).contains("-"));
    }
}
