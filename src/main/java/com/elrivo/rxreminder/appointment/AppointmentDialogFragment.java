/*
 * Shows a read-only summary of one appointment in a dialog, with call, directions and optional
 * edit actions. newInstance packs the id and the edit permission into the fragment arguments.
 * onCreateView binds the views and starts a progress task with Token.LOAD; its run callback fills
 * the fields from one joined query, and onRunCompleted copies those fields into the text views.
 * The click handler reads the same fields, so Call and Directions use whatever has been loaded so
 * far. onDestroy detaches the task from this fragment.
 */
package com.elrivo.rxreminder.appointment;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elrivo.commons.ActivityBase;
import com.elrivo.commons.DialogFragmentBase;
import com.elrivo.commons.GenericAsyncTaskRun;
import com.elrivo.commons.GenericProgressAsyncTask;
import com.elrivo.commons.utility.IntentUtility;
import com.elrivo.commons.utility.U;
import com.elrivo.rxreminder.R;
import com.elrivo.rxreminder.commons.Preferences;
import com.elrivo.rxreminder.commons.Token;
import com.elrivo.rxreminder.contentprovider.Table;

public class AppointmentDialogFragment extends DialogFragmentBase implements GenericAsyncTaskRun, View.OnClickListener {

	public static final String ID = "com.elrivo.rxreminder.appointment.AppointmentDialogFragment.ID";
	public static final String ALLOW_EDIT = "com.elrivo.rxreminder.appointment.AppointmentDialogFragment.ALLOW_EDIT";
	private static final String CLASS_NAME = AppointmentDialogFragment.class.getName();
	
	/**
	 * These fields are filled by run(LOAD) and read by onRunCompleted and onClick. Until a row is
	 * loaded they keep Java defaults: 0, 0.0 or null.
	 */
	private long _id;
	private String _notes;
	private long _dateTime;
	private String _contactNo;
	private String _appointmentContactNo;
	private String _doctorName;
	private String _patientName;
	private double _latitude;
	private double _longitude;
	private String _address;
	
	private Preferences _p;
	/**
	 * Kept so onDestroy can clear this fragment as the task's callback.
	 */
	private GenericProgressAsyncTask _load;

	private TextView tvNotes;
	private TextView tvDoctor;
	private TextView tvPatientName;
	private TextView tvDateTime;

	
	/**
	 * The id and edit flag go into the arguments Bundle because arguments are restored when
	 * Android re-creates the fragment.
	 */
	public static AppointmentDialogFragment newInstance(long id, boolean allowEdit) {
		Bundle b = new Bundle();
		b.putLong(ID, id);
		b.putBoolean(ALLOW_EDIT, allowEdit);
		AppointmentDialogFragment frag = new AppointmentDialogFragment();
		frag.setArguments(b);
		return frag;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.appointment_detail_dialog_screen, container, false);
		_p = new Preferences(getActivity());

		// View elements
		tvNotes = (TextView)v.findViewById(R.id.tvNotes);
		tvDoctor = (TextView)v.findViewById(R.id.tvDoctor);
		tvPatientName = (TextView)v.findViewById(R.id.tvPatientName);
		tvDateTime = (TextView)v.findViewById(R.id.tvDateTime);

		// When editing is not allowed, the Edit button is removed from the layout (GONE) and gets
		// no listener.
		if(getArguments().getBoolean(ALLOW_EDIT))
			((Button)v.findViewById(R.id.btnEdit)).setOnClickListener(this);
		else ((Button)v.findViewById(R.id.btnEdit)).setVisibility(View.GONE);
		((Button)v.findViewById(R.id.btnCall)).setOnClickListener(this);
		((Button)v.findViewById(R.id.btnDirections)).setOnClickListener(this);

		// If an earlier task is still referenced, it is pointed back at this fragment. The field
		// is then replaced by the new load task created below.
		if(_load != null)
			_load.setRun(this);
		
		_id = getArguments().getLong(ID);
		
		// Token 3: load
		_load = new GenericProgressAsyncTask((ActivityBase)getActivity(), this, getString(R.string.message_loading), Token.LOAD);
		_load.execute((Void[])null);

		return v;
	}

	
	@Override
	public void run(int token) {
		switch (token) {

		// Load
		case Token.LOAD:
			
			ContentResolver cr = getActivity().getContentResolver();
			String[] columns = {};
			// Builds one join. Alias a is appointment; b is doctor, joined on a.doctor_id = b._id;
			// c is patient, joined on a._id-independent c._id = a.patient_id. The row is filtered
			// to a._id equal to the requested id, so an id of 5 gives "a._id = 5". Both doctor and
			// patient have a name column, so the patient's name is aliased PATIENT_NAME to keep
			// the two apart. The contact numbers, coordinates and address all come from the doctor
			// row.
			String query = String.format("SELECT a._id AS _id, a.%s AS %s, a.%s AS %s, b.%s AS %s, " +
					" b.%s AS %s, b.%s AS %s, b.%s AS %s, b.%s AS %s, b.%s AS %s, c.%s AS %s " +
					"FROM %s AS a, %s AS b, %s AS c WHERE a.%s = b._id AND a.%s = %s AND " +
					"c.%s = a.%s",
					"notes", "notes",									"date_time", "date_time",
					"name", "name",										"contact_no", "contact_no",
					"appointment_contact_no", "appointment_contact_no",	"latitude", "latitude",
					"longitude", "longitude",							"address", "address",
					"name", "PATIENT_NAME", 							"appointment", "doctor",
					"patient", 											"doctor_id",
					"_id", Long.toString(_id), 							"_id", "patient_id"
					);
			// The whole SQL statement is passed as the selection argument to the raw-query URI,
			// with an empty projection.
			Cursor appointment = cr.query(Table.PATH_RAW_QUERY_URI, columns, query, null, null);
			// Only the first row is read. Because the joins are inner joins, a missing doctor or
			// patient row yields no result, and the fields keep their prior values.
			if(appointment.moveToNext()){
				_notes = appointment.getString(appointment.getColumnIndex("notes"));
				_dateTime = appointment.getLong(appointment.getColumnIndex("date_time"));
				_appointmentContactNo = appointment.getString(appointment.getColumnIndex("appointment_contact_no"));
				_contactNo = appointment.getString(appointment.getColumnIndex("contact_no"));
				_latitude = appointment.getDouble(appointment.getColumnIndex("latitude"));
				_longitude = appointment.getDouble(appointment.getColumnIndex("longitude"));
				_address = appointment.getString(appointment.getColumnIndex("address"));
				_doctorName = appointment.getString(appointment.getColumnIndex("name"));
				_patientName = appointment.getString(appointment.getColumnIndex("PATIENT_NAME"));
			}
			appointment.close();

			break;
		}
	}

	
	@Override
	public void onRunCompleted(int token) {
		switch (token) {

		// Load
		case Token.LOAD:
			
			// This runs after run(LOAD), so the fields are already populated or still at their
			// defaults.
			tvNotes.setText(_notes);
			// Empty or missing notes hide the view so no blank line is shown.
			if(_notes == null || _notes.compareTo("") == 0)
				tvNotes.setVisibility(View.GONE);
			tvDoctor.setText(_doctorName);
			tvPatientName.setText(_patientName);
			// The TIME_FORMAT preference is passed straight to the formatter as its boolean flag.
			tvDateTime.setText(U.getFormattedDateTime(_dateTime, _p.getBoolean("TIME_FORMAT")));
			
			break;
		}
	}
	
	
	@Override
	public void onPreExecute(int token) {
	}

	
	@Override
	public void onDestroy() {

		// Clears this fragment as the task's callback, so the task no longer references it after
		// destruction.
		if(_load != null)
			_load.setRun(null);
		
		super.onDestroy();
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btnEdit:
			
			Log.i(CLASS_NAME, "Opening appointment in edit mode.");
			// Opens the full editor in edit mode for this id, then dismisses the dialog.
			AppointmentActivity.launchActivity(getActivity(), true, _id);
			dismiss();
			
			break;
			
		case R.id.btnCall:
			
			// Prefers the doctor's appointment contact number. If that is null or only whitespace,
			// such as "  ", it falls back to the doctor's general contact_no.
			String contactNo = _appointmentContactNo;
			if(contactNo == null || contactNo.trim().length() == 0)
				contactNo = _contactNo;
			IntentUtility.callPhoneNumber(getActivity(), contactNo);

			break;
		
		case R.id.btnDirections:
			
			// Passes coordinates and address together. If nothing has loaded yet, these are 0.0,
			// 0.0 and null.
			IntentUtility.directions(getActivity(), _latitude, _longitude, _address);

			break;
		}
	}
}
