/*
 * Robolectric test of the units screen, opened from side-menu position 6 through
 * SettingsTest.fromSideMenu. Units are added and renamed by typing into the latest AlertDialog and
 * pressing its positive button, and deleted through the contextual action mode. Results are
 * checked both on the list's row text and in the content provider, using PatientsTest's insert and
 * rows helpers.
 */
package com.elrivo.rxreminder.setting;

import static com.elrivo.rxreminder.setting.PatientsTest.insert;
import static com.elrivo.rxreminder.setting.PatientsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.elrivo.rxreminder.R;
import com.elrivo.rxreminder.TestSupport;
import com.elrivo.rxreminder.contentprovider.Table;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Units listed, added, renamed and deleted with their medicines moved to unit 1. */
@RunWith(RobolectricTestRunner.class)
public class UnitsTest {

    @After
    public void settle() {
        TestSupport.idle();
    }

    /**
     * Depth-first search for the first EditText in a view tree; gives null when there is none.
     */
    private static EditText editText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Types name into the unit dialog that is open and saves it. */
    private static void save(String name) {
        // The dialog must contain an EditText, or setText below fails on null.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        editText(dialog.getWindow().getDecorView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    @Test
    public void addRenameAndDeleteUnits() {
        // The unit with _id 2, which the rename dialog shows as "tablet" and which sits at
        // position 0 of the list.
        long tablet = 2;
        long aspirin = insert(Table.Medicine.CONTENT_URI, Table.Medicine.createValues("Aspirin", "1", tablet, 0, "", 10, 2));
        // Syrup uses unit 4, so the delete must leave it alone while Aspirin moves.
        long syrup = insert(Table.Medicine.CONTENT_URI, Table.Medicine.createValues("Syrup", "1", 4, 0, "", 10, 2));
        UnitsActivity units = SettingsTest.fromSideMenu(6, UnitsActivity.class);
        ListView list = (ListView) units.findViewById(R.id.lvListView);
        // The list starts with 8 units. After one is added and one deleted, it is back at 8.
        assertTrue(TestSupport.idleUntil(() -> list.getCount() == 8));
        assertFalse(SettingsTest.rowTexts(list).startsWith("- "));

        shadowOf(units).clickMenuItem(R.id.menu_units_add_unit);
        // A blank name is rejected with the name-missing toast and adds nothing.
        save(" ");
        assertEquals(units.getString(R.string.message_name_missing), ShadowToast.getTextOfLatestToast());
        shadowOf(units).clickMenuItem(R.id.menu_units_add_unit);
        save("puff");
        // The new unit shows up last, right after "drops".
        assertTrue(TestSupport.idleUntil(() -> SettingsTest.rowTexts(list).endsWith("drops \npuff \n")));

        // Only the id is used to find the unit here; the dialog opens filled with that unit's
        // current name.
        list.performItemClick(null, 0, tablet);
        assertEquals("tablet", editText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).getText().toString());
        save("pill");
        // Renaming keeps the row in place at the top, ahead of "capsule".
        assertTrue(TestSupport.idleUntil(() -> SettingsTest.rowTexts(list).startsWith("pill \ncapsule \n")));

        // The long click opens the contextual action mode. The click that follows is made with
        // tablet's id, and then the mode's delete item is chosen.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, tablet);
        list.performItemClick(null, 0, tablet);
        PatientsTest.clickActionModeItem(units, R.id.contextual_delete);
        assertTrue(TestSupport.idleUntil(() -> list.getCount() == 8 && SettingsTest.rowTexts(list).startsWith("capsule \n")));
        // The unit row is gone, so the query yields no text.
        assertEquals("", rows(Table.Unit.CONTENT_URI, new String[] { "name" }, "_id = " + tablet));
        // Aspirin, which used the deleted unit, now points at unit 1, while Syrup keeps unit 4.
        // The values come in the order the two were inserted.
        assertEquals("1\n4\n", rows(Table.Medicine.CONTENT_URI, new String[] { "unit_id" }, "_id in (" + aspirin + "," + syrup + ")"));
    }
}
