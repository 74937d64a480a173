/*
 * Lists one patient's recorded values for one chosen metric, newest first, under a metric spinner.
 * As in the graph fragment, the metrics loader fills the spinner, and its completion attaches the
 * selection listener and starts the data loader. Metric picks and patientChanged calls then
 * restart that loader with the new ids. Each data load is shown through a list adapter whose view
 * binder takes the picked metric's entry out of each row's JSON metric_value and puts the row's
 * date on the second line.
 */
package com.elrivo.rxreminder.report;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elrivo.commons.FragmentBase;
import com.elrivo.commons.utility.U;
import com.elrivo.rxreminder.R;
import com.elrivo.rxreminder.commons.Preferences;
import com.elrivo.rxreminder.contentprovider.Table;

import org.json.JSONException;
import org.json.JSONObject;

public class MetricListReportFragment extends FragmentBase implements PatientSelectionChangedCallback, LoaderManager.LoaderCallbacks<Cursor> {

    private static final int METRICS_LOADER_ID = 1;
    private static final int METRICS_DATA_LOADER_ID = 2;
    private Preferences _p;
    private Spinner spMetric;
    private SimpleCursorAdapter _metrics;
    private ListView lvMetrics;
    private SimpleCursorAdapter _metricsData;
    private long _patientId = -1;
    private long _metricId = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.metric_list_report_fragment_screen, container, false);
        _p = new Preferences(getActivity());
        spMetric = (Spinner) v.findViewById(R.id.spMetric);
        lvMetrics = (ListView) v.findViewById(R.id.lvMetrics);
        // The list shows the layout's android.R.id.empty view whenever its adapter has no rows.
        lvMetrics.setEmptyView(v.findViewById(android.R.id.empty));
        getLoaderManager().initLoader(METRICS_LOADER_ID, null, this);

        String[] from = new String[]{"name"};
        int[] to = new int[]{android.R.id.text1};

        _metrics = new SimpleCursorAdapter(
                getActivity(),
                android.R.layout.simple_spinner_item,
                null, from, to, 0);
        _metrics.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        spMetric.setAdapter(_metrics);
        return v;
    }

    /**
     * Runs on each completed metrics load and each time replaces the list adapter with a new one
     * that has no cursor until the data loader delivers.
     */
    private void startMetricDataLoaders() {
        String[] from = new String[]{
                "date",
                "metric_value"
        };
        // Maps date to text2 and metric_value to text1, so the value is the first line of
        // simple_list_item_2 and the date the second.
        _metricsData = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null, from, new int[]{android.R.id.text2, android.R.id.text1}, 0);
        _metricsData.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                boolean handled = false;
                // Columns are matched by index, because the binder is called once for each mapped
                // column of each row.
                if (columnIndex == cursor.getColumnIndex("date")) {
                    // The stored long and the TIME_FORMAT preference are passed to
                    // U.getFormattedDateTime to build the shown text.
                    long date = cursor.getLong(columnIndex);
                    ((TextView) view).setText(U.getFormattedDateTime(date, _p.getBoolean("TIME_FORMAT")));
                    handled = true;
                } else if (columnIndex == cursor.getColumnIndex("metric_value")) {
                    // The stored value is a JSON object keyed by metric id
                    String strValues = cursor.getString(columnIndex);
                    // A null or empty value leaves the text view as it is, yet still counts as
                    // handled, so the adapter does not bind the raw JSON.
                    if (strValues != null && strValues.length() != 0) {
                        try {
                            JSONObject obj = new JSONObject(strValues);
                            // Uses _metricId as it is at bind time: {"3":"72"} with _metricId 3
                            // shows 72. If the key is missing, a JSONException is logged and no
                            // text is set.
                            String value = obj.getString(Long.toString(_metricId));
                            ((TextView) view).setText(value);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    handled = true;
                }
                // Returning false would let the adapter apply its default text binding to the
                // column.
                return handled;
            }
        });

        lvMetrics.setAdapter(_metricsData);
        // After the new adapter is set, so data the loader already holds is delivered to it.
        getLoaderManager().initLoader(METRICS_DATA_LOADER_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        CursorLoader cl = null;
        switch (id) {
            case (METRICS_LOADER_ID):
                cl = new CursorLoader(getActivity(), Table.Metric.CONTENT_URI, new String[]{"_id", "name"}, null, null, null);
                break;
            case (METRICS_DATA_LOADER_ID):
                // Completed reminder instances of the patient that carry a value for the selected metric, newest first
                String sql = String.format("SELECT b.%s, b.%s, b.%s FROM %s AS a INNER JOIN %s AS b ON b.%s = a.%s AND b.%s = %s AND b.%s LIKE '%%\"%s\":%%' WHERE a.%s = %s ORDER BY b.%s DESC",
                        "_id",
                        "metric_value",
                        "date",
                        "reminder",
                        "reminder_instance",
                        "reminder_id",
                        "_id",
                        "done",
                        Integer.toString(Table.ReminderInstance.STATUS_TAKEN),
                        "metric_value",
                        Long.toString(_metricId),
                        "patient_id",
                        Long.toString(_patientId),
                        "date");

                // Same join as the graph fragment, except for ORDER BY b.date DESC, which puts the
                // newest reading at the top. With patient 7 and metric 3 it filters on
                // a.patient_id = 7 and metric_value LIKE '%"3":%'.
                cl = new CursorLoader(getActivity(), Table.PATH_RAW_QUERY_URI, null, sql, null, null);
                break;
        }

        return cl;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case (METRICS_LOADER_ID):
                _metrics.swapCursor(cursor);
                spMetric.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                        _metricId = id;
                        getLoaderManager().restartLoader(METRICS_DATA_LOADER_ID, null, MetricListReportFragment.this);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                // Creates _metricsData, which the data loader's callbacks write into, before that
                // loader is started.
                startMetricDataLoaders();
                break;
            case (METRICS_DATA_LOADER_ID):
                // Hands the new rows to the current adapter; the loader keeps ownership of the
                // cursor it replaces.
                _metricsData.swapCursor(cursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case (METRICS_LOADER_ID):
                _metrics.swapCursor(null);
                break;
            case (METRICS_DATA_LOADER_ID):
                _metricsData.swapCursor(null);
                break;
        }
    }

    @Override
    public void patientChanged(long patientId) {
        // Called by the host activity; the new id takes effect only through the restarted query,
        // which also reuses the current _metricId.
        _patientId = patientId;
        getLoaderManager().restartLoader(METRICS_DATA_LOADER_ID, null, this);
    }
}
