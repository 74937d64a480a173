/*
 * Lets the user enter values for the metrics attached to one reminder instance and save them back
 * as JSON. A first loader joins the instance with its reminder to get the reminder name, the list
 * of metric ids and the stored metric_value text. Only when that load finishes does the second
 * loader start, because its selection is built from that id list. Each list row gets an EditText
 * tagged with its metric id, and a shared focus listener and text watcher copy edits into
 * _metricValue under that id. Saving runs a progress task with this fragment as its runner; run
 * writes the JSON to the instance, and onRunCompleted closes the activity.
 */
package com.elrivo.rxreminder;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.elrivo.commons.ActivityBase;
import com.elrivo.commons.FragmentBase;
import com.elrivo.commons.GenericAsyncTask;
import com.elrivo.commons.GenericAsyncTaskRun;
import com.elrivo.commons.GenericProgressAsyncTask;
import com.elrivo.rxreminder.contentprovider.Table;

import org.json.JSONException;
import org.json.JSONObject;

public class ReminderInstanceMetricFragment extends FragmentBase
    implements LoaderManager.LoaderCallbacks<Cursor>, GenericAsyncTaskRun {
    private long _id;
    /**
     * Metric values keyed by metric id as decimal text; null until the instance row has loaded,
     * and read by the binder, the watcher and run.
     */
    private JSONObject _metricValue;
    private TextView tvReminderName;
    private static final int REMINDER_INSTANCE_LOADER_ID = 1;
    private static final int METRICS_LOADER_ID = 2;
    private ListView lvMetrics;
    /**
     * Metric ids from the reminder, inserted unchanged into the IN clause of the metrics query.
     */
    private String _metrics;
    private SimpleCursorAdapter _adapter;
    
    /**
     * Keeps etFocusedText pointing at the field that has focus. A field that loses focus clears it
     * only if it is still the recorded field, so a loss reported after another field has gained
     * focus does not clear the newer one.
     */
    private View.OnFocusChangeListener _focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                etFocusedText = (EditText) v;
            } else {
                if (v == etFocusedText) {
                    etFocusedText = null;
                }
            }
        }
    };

    private EditText etFocusedText;
    /**
     * One watcher serves every row, and its callbacks do not say which field changed, so it writes
     * to the metric of the focused field. Changes made while no field is focused, such as text set
     * during binding, are ignored.
     */
    private TextWatcher _metricTextWatcher = new TextWatcher() {
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        
        @Override
        public void afterTextChanged(Editable s) {
            if (etFocusedText != null) {
                // The tag set by the view binder supplies the key, so each key holds only the
                // latest text for its metric.
                String metricId = etFocusedText.getTag().toString();
                if (_metricValue.has(metricId)) {
                    _metricValue.remove(metricId);
                }
                try {
                    _metricValue.put(metricId, etFocusedText.getText());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        View v = inflater.inflate(R.layout.reminder_instance_metric_fragment_screen, container, false);
        // The instance id comes from the extra that launchActivity or getExtraBundle put on the
        // hosting activity's intent.
        _id = getActivity().getIntent().getExtras().getLong(ReminderInstanceMetricActivity.REMINDER_INSTANCE_ID);
        tvReminderName = (TextView) v.findViewById(R.id.tvReminderName);
        lvMetrics = (ListView) v.findViewById(R.id.lvMetrics);

        // Registers for the options menu so the save item from item_save_menu appears.
        setHasOptionsMenu(true);
        // Only the instance loader starts here; the metrics loader waits for its result.
        getLoaderManager().initLoader(REMINDER_INSTANCE_LOADER_ID, null, this);
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.item_save_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    private GenericAsyncTask _task;
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.menu_dialog_save:
                _task = new GenericProgressAsyncTask((ActivityBase) getActivity(), this,
                        getString(R.string.save), 1);

                _task.execute((Void[]) null);
                ret = true;
                break;

            default:
                // The save item returns true as handled; any other item goes to the base class.
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
    private void startMetricLoaders() {
        String[] from = new String[] {
                "name",
                "_id"
        };
        // The metric name goes to text1 and the metric _id column to the value field; the binder
        // below replaces that id with the stored value.
        _adapter = new SimpleCursorAdapter(getActivity(),
                R.layout.reminder_instance_metric_list_item,
                null,
                from,
                new int[] {
                    android.R.id.text1,
                    R.id.etValue,
                },
                0
        );
        
        _adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                boolean ret = false;
                // Only the value field is bound here; the name view falls back to default text
                // binding because this returns false for it.
                if (view instanceof EditText) {
                    EditText etValue = (EditText) view;
                    String metricId = Long.toString(cursor.getLong(cursor.getColumnIndex("_id")));
                    // The tag carries the metric id that afterTextChanged uses as its key.
                    etValue.setTag(metricId);
                    if (_metricValue.has(metricId)) {
                        try {
                            etValue.setText(_metricValue.getString(metricId));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Clearing is needed because list rows are reused, and a reused field
                        // would otherwise keep the previous metric's text.
                        etValue.setText("");
                    }
                    etValue.setOnFocusChangeListener(_focusChangeListener);
                    etValue.addTextChangedListener(_metricTextWatcher);
                    ret = true;
                }
                return ret;
            }
        });
        lvMetrics.setAdapter(_adapter);
        // A loader that already holds data delivers it at once, so the adapter must exist first.
        getLoaderManager().initLoader(METRICS_LOADER_ID, null, this);
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        
        switch (id) {
            case REMINDER_INSTANCE_LOADER_ID:
                // Joins reminder_instance a to reminder b on a.reminder_id = b._id for one
                // instance; for _id 42 the filter reads WHERE a._id = 42. The SQL is sent as the
                // selection of the raw-query URI.
                String sql = String.format("SELECT a.%s, a.%s, b.%s, b.%s FROM %s AS a INNER JOIN %s AS b ON a.%s = b.%s " +
                        "WHERE a.%s = %s",
                        "_id",
                        "metric_value",
                        "name",
                        "metrics",
                        "reminder_instance",
                        "reminder",
                        "reminder_id", "_id",
                        "_id", Long.toString(_id)
                        );
                loader = new CursorLoader(getActivity(),
                        Table.PATH_RAW_QUERY_URI,
                        null, sql, null, null);
                break;
            case METRICS_LOADER_ID:
                // The selection is "_id IN (" plus _metrics plus ")", so metrics "3,7" gives _id
                // IN (3,7); _metrics must be set before this loader starts.
                loader = new CursorLoader(getActivity(),
                        Table.Metric.CONTENT_URI,
                        new String[] {
                                "_id",
                                "name"
                        },
                        String.format("%s IN (%s)", "_id", _metrics),
                        null, null);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case REMINDER_INSTANCE_LOADER_ID:
                // With no instance row nothing is shown, the metrics loader never starts and
                // _metricValue stays null.
                if (data.getCount() > 0) {
                    data.moveToFirst();
                    _metrics  = data.getString(data.getColumnIndex("metrics"));
                    String metricValue = data.getString(data.getColumnIndex("metric_value"));
                    tvReminderName.setText(data.getString(data.getColumnIndex("name")));
                    
                    // Empty or malformed stored text starts from an empty object, so all fields
                    // begin blank.
                    if (metricValue.compareTo("") == 0) {
                        _metricValue = new JSONObject();
                    } else {
                        try {
                            _metricValue = new JSONObject(metricValue);
                        } catch (JSONException e) {
                            _metricValue = new JSONObject();
                            e.printStackTrace();
                        }
                    }

                    // Started only after _metrics and _metricValue are set, because the metrics
                    // query and the row binder both need them.
                    startMetricLoaders();
                }
                break;
            case METRICS_LOADER_ID:
                _adapter.swapCursor(data);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only the metrics cursor is held by the adapter; the instance row's values were copied
        // into fields.
        switch (loader.getId()) {
            case METRICS_LOADER_ID:
                _adapter.swapCursor(null);
                break;
        }
    }

    @Override
    public void run(int token) {
        // If the instance has not loaded yet, _metricValue is null and nothing was entered, so the
        // stored values are left as they are.
        if (_metricValue != null) {
            getActivity().getContentResolver().update(
                    Uri.withAppendedPath(Table.ReminderInstance.CONTENT_URI, Long.toString(_id)),
                    Table.ReminderInstance.createValues(_metricValue.toString()), null, null);
        }
    }

    @Override
    public void onRunCompleted(int token) {
        // Closes the hosting activity once saving is reported complete.
        getActivity().finish();
    }

    @Override
    public void onPreExecute(int token) {
    }
}
