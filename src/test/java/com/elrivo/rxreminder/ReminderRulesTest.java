/*
 * Checks the rules behind doses and their display: how the editor spreads dose dates over days,
 * weeks or months, how taking doses lowers stock, which doses each filter shows, and how times
 * follow the TIME_FORMAT preference. Data and preferences are seeded through helpers from
 * MainScreenTest before each screen is built, and the screen is read once background loading
 * settles. The schedule test uses fixed dates in 2030, so its results do not depend on the day it
 * runs.
 */
package com.elrivo.rxreminder;

import static com.elrivo.rxreminder.DosesTest.clickActionItem;
import static com.elrivo.rxreminder.DosesTest.column;
import static com.elrivo.rxreminder.DosesTest.tick;
import static com.elrivo.rxreminder.MainScreenTest.day;
import static com.elrivo.rxreminder.MainScreenTest.dose;
import static com.elrivo.rxreminder.MainScreenTest.insert;
import static com.elrivo.rxreminder.MainScreenTest.list;
import static com.elrivo.rxreminder.MainScreenTest.medicine;
import static com.elrivo.rxreminder.MainScreenTest.prefs;
import static com.elrivo.rxreminder.MainScreenTest.reminder;
import static com.elrivo.rxreminder.MainScreenTest.start;
import static com.elrivo.rxreminder.MainScreenTest.waitForRows;
import static com.elrivo.rxreminder.ReminderEditTest.hour;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elrivo.rxreminder.contentprovider.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the doses, the stock, the filter and the time format. */
@RunWith(RobolectricTestRunner.class)
public class ReminderRulesTest {

    /**
     * Runs pending background work after each test so none of it carries into the next one.
     */
    @After
    public void settle() {
        TestSupport.idle();
    }

    private static long date(int month, int day, int h, int m) {
        // GregorianCalendar months are zero-based, so date(0, 1, 8, 0) is 1 January 2030 at 08:00
        // local time.
        return new GregorianCalendar(2030, month, day, h, m).getTimeInMillis();
    }

    /** Saves a stored reminder again through its editor and returns its dose dates. */
    private static List<Long> resaved(int frequency, int multiplier, long end) {
        // Inserts a reminder starting 1 January 2030 with the single time 08:00 and the given
        // frequency, multiplier and end; saving it through the editor is what produces the doses
        // read below.
        long r = insert(Table.Reminder.CONTENT_URI, Table.Reminder.createValues("R", 1, date(0, 1, 0, 0), end,
                frequency, "1", "800,", multiplier, "", ""));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReminderDetailActivity.class)
                .putExtra(ReminderDetailActivity.ID, r).putExtra(ReminderDetailActivity.EDIT, true);
        ReminderDetailActivity detail = Robolectric.buildActivity(ReminderDetailActivity.class, intent).setup().get();
        // Waits until the editor shows the stored name, so Save acts on the loaded reminder rather
        // than on a blank form.
        TestSupport.idleUntil(() -> ((TextView) detail.findViewById(R.id.etName)).getText().length() > 0);
        org.robolectric.Shadows.shadowOf(detail).clickMenuItem(R.id.menu_reminder_detail_save);
        TestSupport.idleUntil(detail::isFinishing);
        List<Long> dates = new ArrayList<>();
        try (Cursor c = detail.getContentResolver().query(Table.ReminderInstance.CONTENT_URI, new String[] { "date" },
                "reminder_id=" + r, null, "date")) {
            while (c.moveToNext()) {
                dates.add(c.getLong(0));
            }
        }
        return dates;
    }

    @Test
    public void doseDatesStepByDaysWeeksOrMonthsTimesTheMultiplierThroughTheEndDay() {
        // A medicine row is stored before any reminder is saved.
        medicine("Aspirin", 1, 10, 0);
        // Frequency 0 steps in days: with multiplier 3 and an end on 10 January, doses fall on 1,
        // 4, 7 and 10 January.
        assertEquals(Arrays.asList(date(0, 1, 8, 0), date(0, 4, 8, 0), date(0, 7, 8, 0), date(0, 10, 8, 0)),
                resaved(0, 3, date(0, 10, 23, 59)));
        // Frequency 1 steps in weeks: multiplier 2 gives 1, 15 and 29 January, while 12 February
        // lies past the 11 February end.
        assertEquals(Arrays.asList(date(0, 1, 8, 0), date(0, 15, 8, 0), date(0, 29, 8, 0)),
                resaved(1, 2, date(1, 11, 23, 59)));
        // Frequency 2 steps in months; an end at 23:59 on 1 March still includes 1 March.
        assertEquals(Arrays.asList(date(0, 1, 8, 0), date(1, 1, 8, 0), date(2, 1, 8, 0)),
                resaved(2, 1, date(2, 1, 23, 59)));
        // With multiplier 3, 1 July would follow 1 April but lies after the end on 30 June.
        assertEquals(Arrays.asList(date(0, 1, 8, 0), date(3, 1, 8, 0)), resaved(2, 3, date(5, 30, 0, 0)));
    }

    @Test
    public void takenDosesLowerStockByTheDoseOfTheirTimeAndNeverBelowZero() throws Exception {
        long m = medicine("Aspirin", 2, 3, 0);
        long n = medicine("Biotin", 5, 1, 0);
        // Both medicines are due at 00:30 and 08:00; only m has a custom amount, 0.5, and only at
        // 00:30.
        long r = reminder("R", m + "," + n, "30,800,", "{\"" + m + "\":{\"30\":0.5}}");
        dose(r, day(0, 0, 30), 0);
        dose(r, day(0, 8, 0), 0);
        ReminderInstancesActivity main = start();
        ListView lv = list(main);
        waitForRows(lv, "R", "R");
        tick(lv, 0);
        tick(lv, 1);
        // Both ticked doses are taken with one save, and the wait lets the list reload before
        // stock is read.
        clickActionItem(main, R.id.menu_dialog_save);
        waitForRows(lv);
        assertEquals(0.5, column(Table.Medicine.CONTENT_URI, m, "current_quantity"), 0);
        // n's stock ends at exactly zero rather than a negative amount.
        assertEquals(0, column(Table.Medicine.CONTENT_URI, n, "current_quantity"), 0);
    }

    @Test
    public void filterShowsPendingOnlyEverythingOrMissedOnly() {
        long med = medicine("Aspirin", 1, 10, 0);
        // Each reminder is named after the state its dose is stored with, so the filter results
        // can be read by name.
        dose(reminder("Taken", Long.toString(med), "800,", ""), day(0, 8, 0), 1);
        dose(reminder("Pending", Long.toString(med), "1200,", ""), day(0, 12, 0), 0);
        dose(reminder("Missed", Long.toString(med), "1600,", ""), day(0, 16, 0), 2);
        long doctor = insert(Table.Doctor.CONTENT_URI, Table.Doctor.createValues("Dr Who"));
        // An appointment for today is added so the show-all filter can be seen to include it.
        insert(Table.Appointment.CONTENT_URI, Table.Appointment.createValues(doctor, day(0, 0, 0), "", 1));
        ReminderInstancesActivity main = start();
        ListView lv = list(main);
        // Item 0, the default, shows only the pending dose; item 1 shows the appointment first and
        // then all three doses by time; item 2 shows only the missed one.
        waitForRows(lv, "Pending");
        main.getSupportActionBar().setSelectedNavigationItem(1);
        waitForRows(lv, "Dr Who", "Taken", "Pending", "Missed");
        main.getSupportActionBar().setSelectedNavigationItem(2);
        waitForRows(lv, "Missed");
        main.getSupportActionBar().setSelectedNavigationItem(0);
        waitForRows(lv, "Pending");
    }

    @Test
    public void timesShowIn12Or24HourFormAsTimeFormatSays() {
        long med = medicine("Aspirin", 1, 10, 0);
        dose(reminder("R", Long.toString(med), "2000,", ""), day(0, 20, 0), 0);
        ReminderInstancesActivity main = start();
        ListView lv = list(main);
        waitForRows(lv, "R");
        // The row's second line begins with the dose time, in 12-hour form by default.
        assertEquals("8:00 PM,  -", text2(lv));
        prefs().setBoolean("TIME_FORMAT", true);
        // The running list reacts to the preference change in the background, so the test waits
        // for the new form.
        TestSupport.idleUntil(() -> text2(lv).startsWith("20:00"));
        assertEquals("20:00,  -", text2(lv));

        for (boolean use24 : new boolean[] { false, true }) {
            // The preference is set before each screen is built, so both screens read it during
            // setup.
            prefs().setBoolean("TIME_FORMAT", use24);
            Activity time = Robolectric.buildActivity(ReminderTimeActivity.class, new Intent()
                    .putExtra(ReminderTimeActivity.TIME, "2000,").putExtra(ReminderTimeActivity.MULTIPLIER, 1)).setup().get();
            // The picker always has 24 hour items; only their labels change with the format.
            assertEquals(24, ((LinearLayout) hour(time, 0).getParent()).getChildCount());
            assertEquals(use24 ? "0" : "12", ((TextView) hour(time, 0).findViewById(R.id.btnHour)).getText().toString());
            assertEquals(use24 ? "20" : "8", ((TextView) hour(time, 20).findViewById(R.id.btnHour)).getText().toString());
            // Item 20 starts selected because the time passed in is "2000,".
            assertTrue(hour(time, 20).isSelected());
            if (!use24) {
                // The AM/PM label is checked only in 12-hour form.
                assertEquals("PM", ((TextView) hour(time, 20).findViewById(R.id.tvAmPm)).getText().toString());
            }

            Activity dosage = Robolectric.buildActivity(ReminderMedicineDosageActivity.class, new Intent().putExtras(
                    ReminderMedicineDosageActivity.getExtraBundle(med, "Aspirin", "tablet", 1, "2000,", ""))).setup().get();
            TextView tvTime = (TextView) dosage.findViewById(R.id.tvTime);
            assertEquals(use24 ? "20:00" : "8:00 PM", tvTime.getText().toString());
        }
    }

    private static String text2(ListView lv) {
        // Builds a fresh view of row 0 on every call, so repeated checks inside idleUntil see the
        // adapter's latest data.
        return ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(android.R.id.text2)).getText().toString();
    }
}
