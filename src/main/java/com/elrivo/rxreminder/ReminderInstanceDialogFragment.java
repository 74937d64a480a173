/*
 * Shows one scheduled reminder occurrence in a dialog: the reminder name and time, the patient's
 * name, and each medicine with the dose due at that time. onCreateView reads the arguments packed
 * by newInstance and builds the hour-minute key used to look up per-time doses, then starts two
 * loaders. The medicines loader first reads the reminder's medicines list, then runs a joined SQL
 * query. The list's view binder replaces each stored dose with any custom dose for the same
 * medicine and time. The patient loader fills the patient-name view when it finishes.
 */
package com.elrivo.rxreminder;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.elrivo.commons.DialogFragmentBase;
import com.elrivo.commons.utility.U;
import com.elrivo.rxreminder.commons.Preferences;
import com.elrivo.rxreminder.contentprovider.Table;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the callback for both of its loaders and tells them apart by loader id.
 */
public class ReminderInstanceDialogFragment extends DialogFragmentBase
        implements LoaderManager.LoaderCallbacks<Cursor> {
	
	private static final String CLASS_NAME = "ReminderInstanceDialogFragment";
	
	public static final String ALLOW_EDIT = "com.elrivo.rxreminder.ReminderInstancesActivity.ALLOW_EDIT";
    public static final String ID = "com.elrivo.rxreminder.ReminderInstancesActivity.ID";
    public static final String NAME = "com.elrivo.rxreminder.ReminderInstancesActivity.NAME";
    public static final String TIME = "com.elrivo.rxreminder.ReminderInstancesActivity.TIME";
    public static final String PATIENT_ID = "com.elrivo.rxreminder.ReminderInstancesActivity.PATIENT_ID";
    public static final String CUSTOM_DOSAGE = "com.elrivo.rxreminder.ReminderInstancesActivity.CUSTOM_DOSAGE";

    private String _patientId;
    private TextView tvName;
    private long _time;
    /**
     * Reminder id as decimal text; it is appended to the reminder URI and parsed with
     * Long.parseLong when editing.
     */
    private String _reminderId;
    private SimpleCursorAdapter _medicationsAdapter;
    private ListView lvMedicines;
    /**
     * Custom doses keyed by medicine id, each holding doses keyed by the time key in _sTime; an
     * empty object when the argument is not valid JSON.
     */
    private JSONObject _customDosage;
    private String _sTime;

    /**
     * Packs every value into the arguments bundle, which the framework keeps when it recreates the
     * fragment, so onCreateView reads them from there rather than from fields. customDosage is
     * JSON text such as {"5":{"830":1.5}}, which gives medicine 5 a dose of 1.5 at 08:30.
     */
    public static ReminderInstanceDialogFragment newInstance(long time, String patientId,
            String name, String id, String customDosage, boolean allowEdit) {
        Bundle args = new Bundle();
        args.putLong(TIME, time);
        args.putString(PATIENT_ID, patientId);
        args.putString(NAME, name);
        args.putString(ID, id);
        args.putBoolean(ALLOW_EDIT, allowEdit);
        args.putString(CUSTOM_DOSAGE, customDosage);
        ReminderInstanceDialogFragment instance = new ReminderInstanceDialogFragment();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.reminder_instance_dialog_screen, container);
        lvMedicines = (ListView) v.findViewById(R.id.lvMedicines);
        Preferences p = new Preferences(getActivity());

        Bundle args = getArguments();
        _reminderId = args.getString(ID);
        _patientId = args.getString(PATIENT_ID);
        String customDosage = args.getString(CUSTOM_DOSAGE);
        // Text that is not valid JSON falls back to an empty object, so every medicine shows its
        // stored how_much.
        try {
            _customDosage = new JSONObject(customDosage);
        } catch (JSONException e1) {
            _customDosage = new JSONObject();
            e1.printStackTrace();
        }
        
        // With editing allowed, the button opens the reminder's detail screen in edit mode and
        // closes this dialog; otherwise the button is removed from the layout and takes no space.
        if (args.getBoolean(ALLOW_EDIT)) {
            ((Button) v.findViewById(R.id.btnEdit)).setOnClickListener(
                    new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.i(CLASS_NAME, "Opening reminder in edit mode.");
                    // _reminderId must be a decimal number here, or parseLong throws
                    // NumberFormatException.
                    ReminderDetailActivity.launchActivity(getActivity(), 
                            Long.parseLong(_reminderId), true);
                    dismiss();
                }
            });
        } else {
            ((Button) v.findViewById(R.id.btnEdit)).setVisibility(View.GONE);
        }
        
        _time = args.getLong(TIME);
        tvName = (TextView) v.findViewById(R.id.tvName);
        // Gives a title of the form "<name> at <time>".
        tvName.setText(String.format("%s at %s", 
                args.getString(NAME),
                U.getFormattedTime(_time, p.getBoolean("TIME_FORMAT"))));
        // From here on tvName refers to the patient-name view, which is the view onLoadFinished
        // fills from the patient loader; the reminder-name view keeps the title set above.
        tvName = (TextView) v.findViewById(R.id.tvPatientName);

        // Key used for per-time custom dosages, e.g. "830" for 08:30
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(_time);
        // hours * 100 + minutes as text, e.g. 14:05 gives "1405" and 00:07 gives "7", the form
        // the custom dosage JSON is keyed by.
        _sTime = Integer.toString(cal.get(Calendar.HOUR_OF_DAY) * 100
                + cal.get(Calendar.MINUTE));
        
        // Started last because the medicines query and the view binder read _reminderId,
        // _patientId, _customDosage and _sTime, all set above.
        startLoaders();
        return v;
    }

    /**
     * Loader ids shared by onCreateLoader, onLoadFinished and onLoaderReset to tell the two
     * queries apart.
     */
    private static final int MEDICINES_LOADER_ID = 1;
    private static final int PATIENT_DETAIL_LOADER_ID = 2;

    private void startLoaders() {
        Log.i(CLASS_NAME, "Starting loaders for medicine and patient details.");
        getLoaderManager().initLoader(MEDICINES_LOADER_ID, null, this);
        String[] from = new String[] {
                "name",
                "DETAIL_CAT"
        };
        // Binds name to the first line and DETAIL_CAT to the second line of the built-in two-line
        // item; the cursor starts null and arrives later through swapCursor.
        _medicationsAdapter = new SimpleCursorAdapter(getActivity(),
                android.R.layout.simple_list_item_2,
                null,
                from,
                new int[] {
                    android.R.id.text1,
                    android.R.id.text2,
                },
                0
        );
        
        _medicationsAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Only the DETAIL_CAT column is handled here; returning false for the name column
                // leaves the adapter's default text binding in place.
                boolean ret = false;
                if (columnIndex == cursor.getColumnIndex("DETAIL_CAT")) {
                    String detail = cursor.getString(columnIndex);
                    double dosage = cursor.getDouble(cursor.getColumnIndex("how_much"));
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    String sId = Long.toString(id);
                    // The dose comes from the custom dosage for this medicine id and time key when
                    // both exist, and from how_much otherwise. For example, with
                    // {"5":{"830":1.5}}, row _id 5 at 08:30 shows 1.5, while the same row at 09:00
                    // (key "900") shows its how_much.
                    if (_customDosage != null &&
                            _customDosage.has(sId)) {
                        try {
                            JSONObject medicine = _customDosage.getJSONObject(sId);
                            if (medicine.has(_sTime)) {
                                dosage = medicine.getDouble(_sTime);
                            }
                        } catch (JSONException e) {
                            // A malformed entry is logged and the stored how_much is kept.
                            e.printStackTrace();
                        }
                    }
                    // Double.toString keeps a trailing .0, so a dose of 2 shows as "2.0 " followed
                    // by the unit and meal text.
                    detail = String.format("%s %s", Double.toString(dosage), detail);
                    TextView tvDetail = (TextView) view;
                    tvDetail.setText(detail);
                    ret = true;
                }
                return ret;
            }
        });
        lvMedicines.setAdapter(_medicationsAdapter);
        getLoaderManager().initLoader(PATIENT_DETAIL_LOADER_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        if (id == MEDICINES_LOADER_ID) {
            // The medicines column is read synchronously first, because its text is spliced into
            // the SQL that the loader will run.
            Uri reminderUri = Uri.withAppendedPath(Table.Reminder.CONTENT_URI, _reminderId);
            Cursor c = getActivity().getContentResolver().query(reminderUri,
                    new String[] {
                    "medicines"
                    }, null, null, null);
            String medicineString = "";
            String query = null;
            // If no reminder row matches, medicineString stays empty.
            if (c.getCount() > 0) {
                c.moveToFirst();
                medicineString = c.getString(c.getColumnIndex("medicines"));
            }
            c.close();
            // Selects id, name and how_much of each medicine whose id is in the reminder's
            // medicines list, joined to its unit. DETAIL_CAT is the unit name, a comma and a meal
            // label chosen by when_to_take (1 between meals, 2 after, 0 before, 3 none). The final
            // '%s' <> '' test makes the query return no rows when the medicines list is empty.
            query = String.format("SELECT a.%s AS %s, a.%s AS %s, a.%s AS %s, " +
                    "(b.%s ||', '|| (CASE WHEN a.%s = 1 THEN '%s' WHEN a.%s = 2 THEN '%s' WHEN a.%s = 0 THEN '%s' WHEN a.%s = 3 THEN '%s' END)) AS DETAIL_CAT " +
                    "FROM %s AS a, %s AS b " +
                    "WHERE a.%s = b.%s AND (a.%s IN (%s)) " +
                        "AND '%s' <> '' ORDER BY a.%s",
                    "_id","_id",
                    "name","name",
                    "how_much","how_much",
                    "name",
                    "when_to_take",getString(R.string.between_meals),
                        "when_to_take",getString(R.string.after_meals),
                        "when_to_take",getString(R.string.before_meals),
                        "when_to_take",getString(R.string.none),
                    "medicine","unit",
                    "unit_id","_id",
                    "_id",medicineString,
                    medicineString,
                    "name"
                
            );

            // The whole SQL text is passed as the selection of the raw-query URI; projection and
            // selection arguments stay null.
            loader = new CursorLoader(getActivity(), 
                    Table.PATH_RAW_QUERY_URI,
                    null, query,
                    null, null);
        } else if (id == PATIENT_DETAIL_LOADER_ID) {
            // Requests only the patient's _id and name; onLoadFinished uses the name.
            loader = new CursorLoader(getActivity(), 
                    Uri.withAppendedPath(Table.Patient.CONTENT_URI, _patientId),
                    new String[] {"_id",
                        "name"}, null, null, null);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == MEDICINES_LOADER_ID) {
            // swapCursor, unlike changeCursor, does not close the previous cursor, which stays
            // owned by the loader.
            _medicationsAdapter.swapCursor(data);
        } else if (loader.getId() == PATIENT_DETAIL_LOADER_ID) {
            // An empty patient result leaves the patient-name view unchanged.
            if (data.moveToFirst()) {
                String name = data.getString(data.getColumnIndex("name"));
                tvName.setText(name);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only the medicines cursor is held by a view; the patient name was copied into text, so
        // nothing else needs releasing.
        if (loader.getId() == MEDICINES_LOADER_ID) {
            _medicationsAdapter.swapCursor(null);
        }
    }
}
