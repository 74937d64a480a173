/*
 * Robolectric tests for the PDF export sheet in the settings. @Before inserts two patients, each
 * with one reminder, plus doses across several days, with one dose already done. It then opens the
 * sheet from the settings and selects the patient at spinner position 1. Each test may move the
 * start and end dates, clicks Export, reads the outcome from the latest toast, takes the file path
 * from that toast, and extracts the PDF's text operators into lines. The expected lines run in
 * this order: patient name, then for each day its date, each pending reminder with its time, the
 * medicine line, and last the app name.
 */
package com.elrivo.rxreminder.export;

import static com.elrivo.rxreminder.setting.PatientsTest.insert;
import static com.elrivo.rxreminder.setting.PatientsTest.pickDate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.widget.Button;
import android.widget.Spinner;

import com.elrivo.commons.ActivityBase;
import com.elrivo.commons.utility.U;
import com.elrivo.rxreminder.R;
import com.elrivo.rxreminder.TestSupport;
import com.elrivo.rxreminder.contentprovider.Table;
import com.elrivo.rxreminder.setting.ReminderTodoSheet;
import com.elrivo.rxreminder.setting.SettingsActivity;
import com.elrivo.rxreminder.setting.SettingsTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The PDF of a patient's pending doses per day, exported from the settings. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    /**
     * Runs after every test, so work a test left queued is handled before the next test starts.
     */
    @After
    public void settle() {
        TestSupport.idle();
    }

    private SettingsActivity settings;
    private ReminderTodoSheet sheet;

    /** Day offset from today at hour:minute. */
    private static Calendar at(int day, int hour, int minute) {
        // Seconds and milliseconds are zeroed so stored times compare exactly. For example, at(0,
        // 0, 0) is today's midnight, which the default range shows on both date buttons.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * The dose is first inserted and then updated through its own row URI to set the done flag. A
     * flag of 1 keeps the dose out of the PDF, as the 10:00 dose on day 1 shows.
     */
    private static void dose(long reminder, Calendar date, int done) {
        long id = insert(Table.ReminderInstance.CONTENT_URI,
                Table.ReminderInstance.createValues(Long.toString(reminder), date.getTimeInMillis()));
        ContentValues v = Table.ReminderInstance.createValues(done);
        RuntimeEnvironment.getApplication().getContentResolver()
                .update(Uri.withAppendedPath(Table.ReminderInstance.CONTENT_URI, Long.toString(id)), v, null, null);
    }

    private static long reminder(String patient, String name, String medicine) {
        // Each call creates its own patient and medicine, so the two reminders belong to different
        // patients.
        long id = insert(Table.Patient.CONTENT_URI, Table.Patient.createValues(patient, 0, 0, ""));
        long med = insert(Table.Medicine.CONTENT_URI, Table.Medicine.createValues(medicine, "1", 2, 2, "", 10, 2));
        return insert(Table.Reminder.CONTENT_URI, Table.Reminder.createValues(name, id, 0, 0, 1, Long.toString(med), "800", 1, "", ""));
    }

    @Before
    public void openTheSheet() {
        // Export writes to external storage, so storage is marked mounted before any test runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        long ann = reminder("Ann", "Morning", "Aspirin");
        long bob = reminder("Bob", "Evening", "Insulin");
        dose(ann, at(0, 8, 0), 0);
        dose(ann, at(1, 9, 15), 0);
        dose(ann, at(1, 10, 0), 1);
        dose(ann, at(2, 11, 30), 0);
        dose(ann, at(3, 12, 0), 0);
        // Bob's only dose is on day 1 at 9:00, and its absence from every expected text shows the
        // PDF holds only the chosen patient's doses.
        dose(bob, at(1, 9, 0), 0);
        settings = SettingsTest.fromSideMenu(8, SettingsActivity.class);
        settings.findViewById(R.id.btnExport).performClick();
        TestSupport.idle();
        sheet = (ReminderTodoSheet) ((ActivityBase) settings).getSupportFragmentManager().findFragmentByTag("Dialog");
        Spinner patients = (Spinner) sheet.getView().findViewById(R.id.spPatient);
        // Two patients give three entries, so the spinner holds one entry more than the patients
        // inserted. Position 1 is Ann, as the exported file name Ann_<digits>.pdf confirms.
        assertTrue(TestSupport.idleUntil(() -> patients.getCount() == 3));
        patients.setSelection(1);
    }

    private Button button(int id) {
        return (Button) sheet.getView().findViewById(id);
    }

    private String export() {
        button(R.id.btnExport).performClick();
        TestSupport.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** The texts the PDF's content streams show, one a line. */
    private static String pdfText(File pdf) throws Exception {
        // ISO-8859-1 maps each byte to one char, so the PDF's bytes survive decoding. The greedy
        // group takes everything between the first "(" and the last ") Tj" on one line, because
        // "." does not match a line break.
        Matcher m = Pattern.compile("\\((.*)\\) Tj").matcher(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1));
        StringBuilder s = new StringBuilder();
        while (m.find()) {
            s.append(m.group(1)).append('\n');
        }
        return s.toString();
    }

    private static File exported(String toast) {
        // Formatting the exported string with an empty argument gives the text before the path,
        // which works only if the path comes at the end of the message.
        String prefix = RuntimeEnvironment.getApplication().getString(R.string.exported, "");
        assertTrue(toast, toast.startsWith(prefix));
        File pdf = new File(toast.substring(prefix.length()));
        assertTrue(pdf.getName(), pdf.getName().matches("Ann_\\d+\\.pdf"));
        // The file must sit directly in the external storage root, with a name of the patient's
        // name, an underscore, digits and .pdf.
        assertEquals(Environment.getExternalStorageDirectory(), pdf.getParentFile());
        return pdf;
    }

    @Test
    public void exportsTodaysPendingDosesOfThePatient() throws Exception {
        assertEquals(U.getFormattedDate(at(0, 0, 0)), button(R.id.btnStartDate).getText().toString());
        assertEquals(U.getFormattedDate(at(0, 0, 0)), button(R.id.btnEndDate).getText().toString());
        File pdf = exported(export());
        // With today as both start and end, only Ann's 8:00 dose of day 0 appears.
        assertEquals("Ann\n" + U.getFormattedDate(at(0, 0, 0)) + "\nMorning at 8:00 AM\nAspirin 1.0 tablet, "
                + settings.getString(R.string.after_meals) + "\n" + settings.getString(R.string.app_name) + "\n", pdfText(pdf));
        // A successful export dismisses the sheet.
        assertNull(sheet.getDialog());
    }

    @Test
    public void aReminderWithNoCustomDosageColumnExportsTheDefaultAmounts() throws Exception {
        ContentValues none = new ContentValues();
        none.putNull(Table.Reminder.CUSTOM_DOSAGE);
        // Setting CUSTOM_DOSAGE to null on every reminder still yields the amount 1.0 tablet.
        RuntimeEnvironment.getApplication().getContentResolver().update(Table.Reminder.CONTENT_URI, none, null, null);
        assertTrue(pdfText(exported(export())).contains("\nAspirin 1.0 tablet, "));
    }

    @Test
    public void pdfHoldsThePendingDosesOfTheChosenDaysOnly() throws Exception {
        button(R.id.btnStartDate).performClick();
        Calendar start = at(1, 0, 0);
        pickDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DATE));
        button(R.id.btnEndDate).performClick();
        Calendar end = at(2, 0, 0);
        pickDate(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DATE));
        assertEquals(U.getFormattedDate(start), button(R.id.btnStartDate).getText().toString());
        assertEquals(U.getFormattedDate(end), button(R.id.btnEndDate).getText().toString());
        String text = pdfText(exported(export()));
        String medicine = "Aspirin 1.0 tablet, " + settings.getString(R.string.after_meals) + "\n";
        // Days 1 to 2 keep 9:15 and 11:30. The done 10:00 dose, Bob's 9:00 dose and the day-3 dose
        // are all left out.
        assertEquals("Ann\n" + U.getFormattedDate(start) + "\nMorning at 9:15 AM\n" + medicine + U.getFormattedDate(end)
                + "\nMorning at 11:30 AM\n" + medicine + settings.getString(R.string.app_name) + "\n", text);
    }

    @Test
    public void noDosesEndBeforeStartAndNoStorageAreRefused() {
        button(R.id.btnStartDate).performClick();
        Calendar late = at(5, 0, 0);
        pickDate(late.get(Calendar.YEAR), late.get(Calendar.MONTH), late.get(Calendar.DATE));
        // A start of day 5 after the default end of today is refused first, before any doses are
        // looked up.
        assertEquals(settings.getString(R.string.invalid_start_date), export());
        button(R.id.btnEndDate).performClick();
        pickDate(late.get(Calendar.YEAR), late.get(Calendar.MONTH), late.get(Calendar.DATE));
        // With both dates on day 5 the range is valid but holds no doses.
        assertEquals(settings.getString(R.string.no_reminders_to_export), export());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(settings.getString(R.string.sd_card_not_available), export());
        // The empty storage directory shows that none of the three refused exports wrote a file.
        assertEquals(0, Environment.getExternalStorageDirectory().list().length);
    }
}
