/*
 * Hosts the list report screen and wires it up the same way as MetricGraphReportActivity. A
 * patient loader fills the action bar's list-navigation picker, and each pick sends the row's _id
 * to the fragment in the layout through PatientSelectionChangedCallback.
 */
package com.elrivo.rxreminder.report;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.elrivo.commons.ActivityBase;
import com.elrivo.rxreminder.R;
import com.elrivo.rxreminder.contentprovider.Table;

public class MetricListReportActivity extends ActivityBase implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final int PATIENTS_LOADER_ID = 1;
    private ActionBar _actionBar;
    private SimpleCursorAdapter _patients;
    private PatientSelectionChangedCallback _patientSelectionCallback;

    /**
     * Starts this screen from the given activity with an explicit intent that carries no extras.
     */
    public static void launchActivity(Activity activity) {
        Intent intent = new Intent(activity, MetricListReportActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.metric_list_report_activity_screen);

        _actionBar = getSupportActionBar();
        _actionBar.setDisplayHomeAsUpEnabled(true);
        _actionBar.setDisplayUseLogoEnabled(false);
        _actionBar.setTitle("");
        _actionBar.setNavigationMode(com.actionbarsherlock.app.ActionBar.NAVIGATION_MODE_LIST);

        // Patient rows arrive through onLoadFinished and are swapped into _patients, which starts
        // with a null cursor and so shows nothing until then.
        getSupportLoaderManager().initLoader(PATIENTS_LOADER_ID, null, this);

        String[] from = new String[]{"name"};
        int[] to = new int[]{android.R.id.text1};

        _patients = new SimpleCursorAdapter(
                _actionBar.getThemedContext(),
                R.layout.sherlock_spinner_item,
                null, from, to, 0);
        _patients.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);

        // Throws ClassCastException if the fragment does not implement the callback; if no
        // fragment is found, picks are not forwarded.
        _patientSelectionCallback = (PatientSelectionChangedCallback) getSupportFragmentManager().findFragmentById(R.id.fgmtMetricListReportFragment);

        _actionBar.setListNavigationCallbacks(_patients, new ActionBar.OnNavigationListener() {

            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                if (_patientSelectionCallback != null) {
                    // getItem moves the adapter's cursor to itemPosition, so _id is that patient's
                    // row id.
                    Cursor cursor = (Cursor) _patients.getItem(itemPosition);
                    _patientSelectionCallback.patientChanged(cursor.getLong(cursor.getColumnIndex("_id")));
                }
                // Returning false leaves the event marked as not handled; the fragment has already
                // been notified.
                return false;
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        CursorLoader cl = null;
        switch (id) {
            case (PATIENTS_LOADER_ID):
                // Projects the _id that the adapter needs and the displayed name, and excludes the
                // patient row whose _id is "1".
                cl = new CursorLoader(MetricListReportActivity.this, Table.Patient.CONTENT_URI, new String[]{"_id", "name"}, String.format("%s!=?", "_id"), new String[]{"1"}, null);
                break;
        }

        return cl;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case (PATIENTS_LOADER_ID):
                _patients.swapCursor(cursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case (PATIENTS_LOADER_ID):
                // Removes the adapter's reference before the loader closes its cursor.
                _patients.swapCursor(null);
                break;
        }
    }
}
