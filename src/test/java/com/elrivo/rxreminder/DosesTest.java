package com.elrivo.rxreminder;

import static com.elrivo.rxreminder.MainScreenTest.day;
import static com.elrivo.rxreminder.MainScreenTest.dose;
import static com.elrivo.rxreminder.MainScreenTest.insert;
import static com.elrivo.rxreminder.MainScreenTest.list;
import static com.elrivo.rxreminder.MainScreenTest.medicine;
import static com.elrivo.rxreminder.MainScreenTest.reminder;
import static com.elrivo.rxreminder.MainScreenTest.start;
import static com.elrivo.rxreminder.MainScreenTest.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.elrivo.rxreminder.contentprovider.Table;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Doses on the main screen: taken, missed, the dose dialog and the low-stock notice. */
@RunWith(RobolectricTestRunner.class)
public class DosesTest {

    @After
    public void settle() {
        TestSupport.idle();
    }

    /** The row view the list shows at position i. */
    static View row(ListView lv, int i) {
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 800);
        return lv.getChildAt(i - lv.getFirstVisiblePosition());
    }

    static void tick(ListView lv, int i) {
        ((CheckBox) row(lv, i).findViewById(R.id.chkDone)).performClick();
    }

    /** Clicks an item of the action mode that ticking a dose opened on the main screen. */
    static void clickActionItem(ReminderInstancesActivity main, int id) throws Exception {
        clickActionItem(main.getSupportFragmentManager().findFragmentById(R.id.fgmtReminderInstances), id);
    }

    /** Clicks an item of the action mode that fragment started. */
    static void clickActionItem(Fragment fragment, int id) throws Exception {
        Field mode = fragment.getClass().getDeclaredField("_actionMode");
        mode.setAccessible(true);
        ((com.actionbarsherlock.view.ActionMode) mode.get(fragment)).getMenu().performIdentifierAction(id, 0);
    }

    static double column(Uri uri, long id, String column) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                ContentUris.withAppendedId(uri, id), new String[] { column }, null, null, null)) {
            c.moveToFirst();
            return c.getDouble(0);
        }
    }

    @Test
    public void tickedDoseIsTakenAndLowersStockByItsCustomOrDefaultDose() throws Exception {
        long a = medicine("Aspirin", 1, 10, 8);
        long b = medicine("Biotin", 2, 10, 0);
        long r = reminder("Night", a + "," + b, "30", "{\"" + a + "\":{\"30\":2.5}}");
        long d = dose(r, day(0, 0, 30), 0);
        ReminderInstancesActivity main = start();
        ListView lv = list(main);
        waitForRows(lv, "Night");

        tick(lv, 0);
        clickActionItem(main, R.id.menu_dialog_save);
        waitForRows(lv);
        assertEquals(1, column(Table.ReminderInstance.CONTENT_URI, d, "done"), 0);
        assertEquals(7.5, column(Table.Medicine.CONTENT_URI, a, "current_quantity"), 0);
        assertEquals(8, column(Table.Medicine.CONTENT_URI, b, "current_quantity"), 0);
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.medicines_refill_notification), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tickedDoseIsMarkedMissedAfterTheConfirm() throws Exception {
        long a = medicine("Aspirin", 1, 10, 0);
        long d = dose(reminder("Noon", Long.toString(a), "1200", ""), day(0, 12, 0), 0);
        ReminderInstancesActivity main = start();
        ListView lv = list(main);
        waitForRows(lv, "Noon");

        tick(lv, 0);
        clickActionItem(main, R.id.menu_dialog_missed);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.alert_yes), confirm.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitForRows(lv);
        assertEquals(2, column(Table.ReminderInstance.CONTENT_URI, d, "done"), 0);
        assertEquals(10, column(Table.Medicine.CONTENT_URI, a, "current_quantity"), 0);
    }

    @Test
    public void tapOpensTheDoseDialogWithPatientMedicinesAndTheirDoseAtThatTime() {
        long patient = insert(Table.Patient.CONTENT_URI, Table.Patient.createValues("Ann", 0, 0, ""));
        long a = medicine("Aspirin", 1, 10, 0);
        long b = medicine("Biotin", 2, 10, 0);
        long r = insert(Table.Reminder.CONTENT_URI, Table.Reminder.createValues("Night", patient, day(0, 0, 0),
                day(0, 23, 59), 0, a + "," + b, "30", 1, "{\"" + a + "\":{\"30\":2.5}}", ""));
        dose(r, day(0, 0, 30), 0);
        ReminderInstancesActivity main = start();
        ListView lv = list(main);
        waitForRows(lv, "Night");

        lv.performItemClick(row(lv, 0), 0, lv.getItemIdAtPosition(0));
        TestSupport.idle();
        Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("Dialog");
        View v = dialog.getView();
        ListView meds = (ListView) v.findViewById(R.id.lvMedicines);
        TestSupport.idleUntil(() -> meds.getCount() == 2
                && "Ann".equals(((TextView) v.findViewById(R.id.tvPatientName)).getText().toString()));
        assertEquals("Night at 12:30 AM", ((TextView) v.findViewById(R.id.tvName)).getText().toString());
        assertEquals("Ann", ((TextView) v.findViewById(R.id.tvPatientName)).getText().toString());
        assertEquals("2.5 tablet, After meals", text2(meds, 0));
        assertEquals("2.0 tablet, After meals", text2(meds, 1));

        v.findViewById(R.id.btnEdit).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(ReminderDetailActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(r, edit.getLongExtra(ReminderDetailActivity.ID, 0));
        assertTrue(edit.getBooleanExtra(ReminderDetailActivity.EDIT, false));
    }

    private static String text2(ListView lv, int i) {
        return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(android.R.id.text2)).getText().toString();
    }

    @Test
    public void switchingTheDayEndsTheSelectionOfTheOldDaysRows() {
        dose(reminder("Today", "", "900", ""), day(0, 9, 0), 0);
        dose(reminder("Tomorrow", "", "900", ""), day(1, 9, 0), 0);
        ReminderInstancesActivity main = start();
        ListView lv = list(main);
        waitForRows(lv, "Today");
        tick(lv, 0);
        main.findViewById(R.id.btnNext).performClick();
        waitForRows(lv, "Tomorrow");
        assertFalse(((CheckBox) row(lv, 0).findViewById(R.id.chkDone)).isChecked());
    }
}
