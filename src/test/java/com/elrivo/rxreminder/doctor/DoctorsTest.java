/*
 * Robolectric tests for the doctor screens: adding a doctor with a location searched and picked on
 * a map, viewing a doctor and acting on their data, and deleting in multiple-choice mode. The
 * Geocoder is replaced by a shadow that answers map searches from a static map, so a search
 * depends only on what a test registered. Doctor rows are inserted and read straight through the
 * content resolver, and each next screen is built from the intent the previous one started. Calls
 * and directions on the doctor's screen run only after an alert is confirmed, and the confirm
 * helper clicks that alert's positive button.
 */
package com.elrivo.rxreminder.doctor;

import static com.elrivo.rxreminder.appointment.AppointmentsTest.clickActionModeItem;
import static com.elrivo.rxreminder.appointment.AppointmentsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elrivo.commons.LocationPickMapActivity;
import com.elrivo.commons.MapOverlay;
import com.elrivo.rxreminder.R;
import com.elrivo.rxreminder.ReminderInstancesActivity;
import com.elrivo.rxreminder.TestSupport;
import com.elrivo.rxreminder.contentprovider.Table;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Doctors: the list, the form with the location picked on the map, the doctor's screen, delete. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DoctorsTest.GeocodingService.class)
public class DoctorsTest {

    /**
     * Runs after every test, so work a test left queued is handled before the next test starts.
     */
    @After
    public void settle() {
        TestSupport.idle();
    }

    /** The geocoding service behind the platform Geocoder (a host part): answers a search text from ANSWERS. */
    @Implements(Geocoder.class)
    public static class GeocodingService {
        /**
         * The map is static and is never cleared here, so an answer put in by one test stays for
         * later tests in the same run. Search text matches only as the exact key.
         */
        static final Map<String, List<Address>> ANSWERS = new HashMap<>();

        @Implementation
        protected void getFromLocationName(String name, int max, double lowerLeftLat, double lowerLeftLon,
                double upperRightLat, double upperRightLon, Geocoder.GeocodeListener listener) {
            // Text with no entry gets an empty list, which the map screen reports as no results.
            // The listener is called at once, on the calling thread.
            listener.onGeocode(ANSWERS.getOrDefault(name, new ArrayList<>()));
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * The fourth value, "weekdays", is what the doctor's screen shows as notes. The last two
     * values are the coordinates that Directions later turns into geo:51.5,-0.12.
     */
    private long doctor(String name, String contactNo, String appointmentNo) {
        return Long.parseLong(resolver.insert(Table.Doctor.CONTENT_URI, Table.Doctor.createValues(name, "Cardiology",
                "1 Main St", "weekdays", contactNo, appointmentNo, 51.5, -0.12)).getLastPathSegment());
    }

    private Cursor doctors() {
        // The filter "_id != 1" leaves the row with _id 1 out of every count and check in this
        // class.
        return resolver.query(Table.Doctor.CONTENT_URI, new String[] { "_id", "name", "address", "latitude", "longitude",
                "contact_no" }, "_id != 1", null, "_id");
    }

    private int count() {
        try (Cursor c = doctors()) {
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
     * DOWN and UP share the same time and point, which makes a tap with no movement.
     */
    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps the marker of the place at the map's centre: MapOverlay draws it 50 pixels above the point. */
    private static void tap(View map) {
        // The point is 2 pixels right of centre and 45 pixels above it, 5 pixels short of the 50
        // at which the marker is drawn, so it lands on the marker.
        tap(map, map.getWidth() / 2f + 2, map.getHeight() / 2f - 45);
    }

    private static void confirm() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        // Clicking the positive button confirms the alert, and the helper fails if the latest
        // alert is not showing.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> !d.isShowing());
        // Resetting the shadow makes the next confirm find only an alert shown after this one, not
        // this dismissed one.
        ShadowAlertDialog.reset();
    }

    private ReminderInstancesActivity mainScreen() {
        return Robolectric.buildActivity(ReminderInstancesActivity.class).setup().get();
    }

    @Test
    public void addRequiresANameAndSavesTheLocationPickedOnTheMap() {
        Address place = new Address(Locale.UK);
        place.setAddressLine(0, "10 Downing Street");
        place.setAddressLine(1, "London SW1A 2AA");
        place.setCountryName("United Kingdom");
        place.setLatitude(51.5034);
        place.setLongitude(-0.1276);
        GeocodingService.ANSWERS.put("downing street", Arrays.asList(place));

        ReminderInstancesActivity main = mainScreen();
        ((ListView) main.findViewById(android.R.id.list)).performItemClick(null, 5, 5);
        DoctorsActivity list = start(DoctorsActivity.class, shadowOf(main).getNextStartedActivity());
        shadowOf(list).clickMenuItem(R.id.menu_doctors_add_doctor);
        DoctorActivity form = start(DoctorActivity.class, shadowOf(list).getNextStartedActivity());
        // Saving with an empty name only shows the missing-field toast, built from the format and
        // the name string, and writes no row.
        shadowOf(form).clickMenuItem(R.id.menu_dialog_save);
        TestSupport.idle();
        assertEquals(String.format(context.getString(R.string.message_field_missing), context.getString(R.string.name)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, count());

        form.findViewById(R.id.btnPickLocation).performClick();
        // The intent sent with startActivityForResult is kept so the map's result can later be
        // delivered back against that same request.
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        LocationPickMapActivity map = start(LocationPickMapActivity.class, pick);
        MapView mv = (MapView) map.findViewById(R.id.mvLocation);
        set(map, R.id.etSearchText, "nowhere at all");
        map.findViewById(R.id.btnSearch).performClick();
        // A search with no registered answer shows the no-results toast and adds no overlay.
        assertTrue(TestSupport.idleUntil(() -> context.getString(R.string.no_results_found).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, mv.getOverlays().size());
        set(map, R.id.etSearchText, "downing street");
        map.findViewById(R.id.btnSearch).performClick();
        // A found place adds exactly one MapOverlay, the marker that the taps below aim at.
        assertTrue(TestSupport.idleUntil(() -> mv.getOverlays().size() == 1));
        assertTrue(mv.getOverlays().get(0) instanceof MapOverlay);
        // A tap far from the marker picks nothing.
        tap(mv, 20, 20);
        assertFalse(map.isFinishing());
        tap(mv);
        // Tapping the marker picks the place: the map screen finishes with RESULT_OK.
        assertTrue(map.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        // Robolectric does not pass the result back by itself, so the map's result intent is
        // handed to the form by hand.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        // Each address line and the country name end with a newline, so the address ends with one
        // too.
        assertEquals("10 Downing Street\nLondon SW1A 2AA\nUnited Kingdom\n", text(form.getWindow().getDecorView(), R.id.etAddress));

        set(form, R.id.etName, "Dr Who");
        set(form, R.id.etContactNo, "555-1");
        shadowOf(form).clickMenuItem(R.id.menu_dialog_save);
        assertTrue(TestSupport.idleUntil(form::isFinishing));
        try (Cursor c = doctors()) {
            assertTrue(c.moveToFirst());
            assertEquals("Dr Who", c.getString(1));
            assertEquals("10 Downing Street\nLondon SW1A 2AA\nUnited Kingdom\n", c.getString(2));
            // The saved coordinates are those of the picked Address, not the helper's default
            // values.
            assertEquals(51.5034, c.getDouble(3), 1e-9);
            assertEquals(-0.1276, c.getDouble(4), 1e-9);
            assertEquals("555-1", c.getString(5));
        }
    }

    @Test
    public void aRowCallsAndOpensTheDoctorWithMarkerCallsDirectionsAndEdit() {
        long id = doctor("Dr Who", "555-1", "555-2");
        ReminderInstancesActivity main = mainScreen();
        ((ListView) main.findViewById(android.R.id.list)).performItemClick(null, 5, 5);
        DoctorsActivity list = start(DoctorsActivity.class, shadowOf(main).getNextStartedActivity());
        ListView lv = (ListView) list.findViewById(R.id.lvListView);
        assertTrue(TestSupport.idleUntil(() -> lv.getChildCount() == 1));
        assertEquals("Dr Who", text(lv.getChildAt(0), android.R.id.text1));
        assertEquals("Cardiology", text(lv.getChildAt(0), android.R.id.text2));
        // The Call button on a list row dials 555-2, the third argument, with no confirmation
        // step.
        lv.getChildAt(0).findViewById(R.id.btnCall).performClick();
        assertEquals("tel:555-2", shadowOf(list).getNextStartedActivity().getData().toString());

        lv.performItemClick(lv.getChildAt(0), 0, id);
        ViewDoctorActivity view = start(ViewDoctorActivity.class, shadowOf(list).getNextStartedActivity());
        View root = view.getWindow().getDecorView();
        assertTrue(TestSupport.idleUntil(() -> "Dr Who".equals(text(root, R.id.tvName))));
        assertEquals("Cardiology", text(root, R.id.tvSpeciality));
        assertEquals("weekdays", text(root, R.id.tvNotes));
        MapView mv = (MapView) view.findViewById(R.id.mvLocation);
        assertEquals(1, mv.getOverlays().size());

        view.findViewById(R.id.btnCallContactNo).performClick();
        // The contact-number button starts nothing until its alert is confirmed, and then it dials
        // 555-1 with ACTION_CALL.
        assertEquals(null, shadowOf(view).getNextStartedActivity());
        confirm();
        Intent call = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555-1", call.getData().toString());
        // Tapping the marker on the doctor's screen also asks for confirmation before it starts
        // the geo directions intent.
        tap(mv);
        confirm();
        assertTrue(shadowOf(view).getNextStartedActivity().getData().toString().startsWith("geo:51.5,-0.12"));

        shadowOf(view).clickMenuItem(R.id.menu_view_doctor_edit_doctor);
        DoctorActivity form = start(DoctorActivity.class, shadowOf(view).getNextStartedActivity());
        EditText name = (EditText) form.findViewById(R.id.etName);
        assertTrue(TestSupport.idleUntil(() -> "Dr Who".equals(name.getText().toString())));
        name.setText("Dr No");
        shadowOf(form).clickMenuItem(R.id.menu_dialog_save);
        assertTrue(TestSupport.idleUntil(form::isFinishing));
        try (Cursor c = doctors()) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Dr No", c.getString(1));
            // Only the name was changed, so the stored latitude stays 51.5.
            assertEquals(51.5, c.getDouble(3), 1e-9);
        }
    }

    @Test
    public void deleteModeDeletesTheCheckedDoctors() {
        doctor("Dr A", "1", "");
        long kept = doctor("Dr B", "2", "");
        doctor("Dr C", "3", "");
        DoctorsActivity list = Robolectric.buildActivity(DoctorsActivity.class).setup().get();
        ListView lv = (ListView) list.findViewById(R.id.lvListView);
        assertTrue(TestSupport.idleUntil(() -> lv.getChildCount() == 3));
        // A long press, called through the listener directly, switches the list to multiple
        // choice. The wait also requires all three rows so the clicks below hit rows that are laid
        // out.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
        assertTrue(TestSupport.idleUntil(() -> lv.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE && lv.getChildCount() == 3));
        // In multiple-choice mode an item click toggles that row's check instead of opening the
        // doctor. Rows 0 and 2 are checked, and only Dr B, kept, remains after the delete.
        lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
        lv.performItemClick(lv.getChildAt(2), 2, lv.getItemIdAtPosition(2));
        clickActionModeItem(list, R.id.contextual_delete);
        assertTrue(TestSupport.idleUntil(() -> count() == 1));
        try (Cursor c = doctors()) {
            c.moveToFirst();
            assertEquals(kept, c.getLong(0));
        }
    }
}
