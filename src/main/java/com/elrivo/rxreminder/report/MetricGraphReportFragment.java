/*
 * Plots one patient's recorded values for one chosen metric as a time chart, with a spinner for
 * picking the metric. The metrics loader fills the spinner, and only after it finishes are the
 * spinner listener attached and the data loader started. Later metric picks and patientChanged
 * calls from the host activity both restart the data loader with the updated _metricId or
 * _patientId. onResume builds the chart once around _dataset and _renderer, and each data load
 * clears and refills the single series _currentSeries, then shows either the chart or the no-data
 * text.
 */
package com.elrivo.rxreminder.report;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.elrivo.commons.FragmentBase;
import com.elrivo.rxreminder.R;
import com.elrivo.rxreminder.contentprovider.Table;

import java.util.Date;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONException;
import org.json.JSONObject;

public class MetricGraphReportFragment extends FragmentBase implements PatientSelectionChangedCallback, LoaderManager.LoaderCallbacks<Cursor> {

    private static final int METRICS_LOADER_ID = 1;
    private static final int METRICS_DATA_LOADER_ID = 2;
    private SimpleCursorAdapter _metrics;
    /**
     * One dataset and one renderer, each holding the single series added in onResume; the chart
     * view draws straight from them, so refilling the series and calling repaint updates the
     * display.
     */
    private XYMultipleSeriesDataset _dataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer _renderer = new XYMultipleSeriesRenderer();
    private XYSeriesRenderer _currentRenderer;
    private GraphicalView _chart;
    private TimeSeries _currentSeries;
    private Spinner spMetric;
    private TextView tvNoDataAvailable;
    private LinearLayout llChart;
    /**
     * Both ids stay -1 until a patient or a metric is picked, so a data query built before then
     * filters on -1.
     */
    private long _patientId = -1;
    private long _metricId = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.metric_graph_report_fragment_screen, container, false);

        llChart = (LinearLayout) v.findViewById(R.id.llChart);
        tvNoDataAvailable = (TextView) v.findViewById(R.id.tvNoDataAvailable);
        spMetric = (Spinner) v.findViewById(R.id.spMetric);
        // Lets onCreateOptionsMenu add this fragment's items to the activity's menu.
        setHasOptionsMenu(true);

        // The spinner adapter below starts with a null cursor; the loaded metrics reach it through
        // onLoadFinished.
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

    @Override
    public void onResume() {
        super.onResume();

        LinearLayout layout = llChart;
        // The series, renderers and chart view are built only on the first resume, and later
        // resumes keep the same view and just redraw it, so nothing is added twice to the dataset
        // or renderer.
        if (_chart == null) {
            _currentSeries = new TimeSeries(getString(R.string.metric_data));
            _dataset.addSeries(_currentSeries);

            _currentRenderer = new XYSeriesRenderer();
            _currentRenderer.setColor(getResources().getColor(R.color.blue));
            _currentRenderer.setDisplayChartValues(true);
            _currentRenderer.setChartValuesTextSize(16);
            _currentRenderer.setFillPoints(true);
            _currentRenderer.setPointStyle(PointStyle.CIRCLE);
            _renderer.addSeriesRenderer(_currentRenderer);

            _renderer.setAxesColor(Color.GRAY);
            _renderer.setLabelsColor(Color.BLACK);
            _renderer.setLabelsTextSize(17);
            _renderer.setShowLegend(false);
            _renderer.setBackgroundColor(Color.WHITE);
            _renderer.setGridColor(Color.GRAY);
            _renderer.setShowGridX(true);
            _renderer.setApplyBackgroundColor(true);
            _renderer.setMarginsColor(Color.WHITE);

            // The pattern sets how the time axis labels points: day/month, then 24-hour time.
            _chart = ChartFactory.getTimeChartView(getActivity(), _dataset, _renderer, "dd/MM, HH:mm");
            _chart.setBackgroundColor(Color.WHITE);
            layout.addView(_chart);
        } else {
            _chart.repaint();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.metric_graph_report, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {

            case (R.id.menu_metric_report_list):
                // Opens the list form of the same report; handled stays true, so true is returned.
                MetricListReportActivity.launchActivity(getActivity());
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;

        }

        return handled;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        CursorLoader cl = null;
        switch (id) {
            case (METRICS_LOADER_ID):
                // Loads all metrics; each row's _id becomes the spinner item id, which is stored
                // as _metricId when picked.
                cl = new CursorLoader(getActivity(), Table.Metric.CONTENT_URI, new String[]{"_id", "name"}, null, null, null);
                break;
            case (METRICS_DATA_LOADER_ID):
                // Completed reminder instances of the patient that carry a value for the selected metric
                String sql = String.format("SELECT b.%s, b.%s, b.%s FROM %s AS a INNER JOIN %s AS b ON b.%s = a.%s AND b.%s = %s AND b.%s LIKE '%%\"%s\":%%' WHERE a.%s = %s ORDER BY b.%S",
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

                // The SQL is passed as the selection of the raw-query URI, with no projection.
                // With _metricId 3 and _patientId 7 it ends "b.metric_value LIKE '%"3":%' WHERE
                // a.patient_id = 7 ORDER BY b.DATE", because %% prints a literal percent and %S
                // upper-cases its argument. The LIKE keeps rows whose JSON text contains the key
                // "3", and the rows come oldest first.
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
                // Attached once the adapter has rows; onItemSelected receives the row's _id as id,
                // which is stored before the data query is rebuilt.
                spMetric.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                        _metricId = id;
                        getLoaderManager().restartLoader(METRICS_DATA_LOADER_ID, null, MetricGraphReportFragment.this);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });

                // initLoader keeps an existing data loader and its results instead of rerunning
                // the query; only the restartLoader calls force a fresh query.
                getLoaderManager().initLoader(METRICS_DATA_LOADER_ID, null, this);
                break;
            case (METRICS_DATA_LOADER_ID):
                // _currentSeries is null until the first onResume, so a data load that finishes
                // earlier leaves the chart untouched.
                if (_currentSeries != null) {
                    _currentSeries.clear();
                    // Rows with a null or empty metric_value are skipped and add no point.
                    while (cursor.moveToNext()) {
                        String strValues = cursor.getString(cursor.getColumnIndex("metric_value"));
                        if (strValues != null && strValues.length() != 0) {
                            try {
                                JSONObject obj = new JSONObject(strValues);
                                // Reads the entry under the metric id as a string: {"3":"120.5"}
                                // with _metricId 3 gives 120.5, plotted at the row's date taken as
                                // epoch milliseconds. An object without that key throws
                                // JSONException, which is logged, and the row is skipped.
                                String value = obj.getString(Long.toString(_metricId));
                                double dValue = Double.parseDouble(value);
                                long date = cursor.getLong(cursor.getColumnIndex("date"));
                                _currentSeries.add(new Date(date), dValue);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // If no row gave a point, the chart area is hidden and the no-data text is
                    // shown in its place.
                    if (_currentSeries.getItemCount() == 0) {
                        tvNoDataAvailable.setVisibility(View.VISIBLE);
                        llChart.setVisibility(View.GONE);
                    } else {
                        tvNoDataAvailable.setVisibility(View.GONE);
                        llChart.setVisibility(View.VISIBLE);
                        _chart.repaint();
                    }
                }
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
                // Clears the plotted points when the loader's data is discarded.
                _currentSeries.clear();
                _chart.repaint();
                break;
        }
    }

    @Override
    public void patientChanged(long patientId) {
        // Called by the host activity on each patient pick; restartLoader drops the previous query
        // so the new id is used, together with the metric id already taken from the spinner.
        _patientId = patientId;
        getLoaderManager().restartLoader(METRICS_DATA_LOADER_ID, null, this);
    }
}
