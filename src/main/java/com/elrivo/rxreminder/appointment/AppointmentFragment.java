/*
 * Edits or creates an appointment: its notes, a date and time, and a doctor and patient chosen
 * from spinners. onCreateView picks the mode from the host activity's intent. In edit mode, a
 * Token.LOAD task reads the record, and onRunCompleted fills the form and only then starts the
 * doctor and patient loaders. In add mode, the date defaults to now and the loaders start at once.
 * Each loader delivery preselects the stored id once. The Save menu item validates the form, then
 * a Token.SAVE task updates or inserts, reschedules the appointment alarm and closes the screen on
 * success.
 */
package com.elrivo.rxreminder.appointment;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.elrivo.commons.ActivityBase;
import com.elrivo.commons.DatePickedListener;
import com.elrivo.commons.DateTimePickerDialogFragment;
import com.elrivo.commons.FragmentBase;
import com.elrivo.commons.GenericAsyncTaskRun;
import com.elrivo.commons.GenericProgressAsyncTask;
import com.elrivo.commons.utility.T;
import com.elrivo.commons.utility.U;
import com.elrivo.rxreminder.R;
import com.elrivo.rxreminder.alarm.ScheduleAppointmentAlarm;
import com.elrivo.rxreminder.commons.Preferences;
import com.elrivo.rxreminder.commons.Token;
import com.elrivo.rxreminder.contentprovider.Table;

import java.util.Calendar;

public class AppointmentFragment extends FragmentBase implements LoaderManager.LoaderCallbacks<Cursor>, GenericAsyncTaskRun, View.OnClickListener, DatePickedListener {

	/**
	 * Row id being edited; it is set only in edit mode.
	 */
	private long _id;
	/**
	 * Set from the intent in onCreateView. It makes save update rather than insert, and enables
	 * spinner preselection.
	 */
	private boolean _edit;
	private Preferences _p;
	/**
	 * Appointment time in epoch milliseconds. validate rejects values of zero or below.
	 */
	private long _dateTime;
	
	// Async tasks
	private GenericProgressAsyncTask _save;

	// Save variables
	private Uri _saveUri;
	/**
	 * Doctor and patient ids read by the LOAD task. onLoadFinished matches them against spinner
	 * rows.
	 */
	private long _doctorId;
	private long _patientId;
	private String _notes;

	// Doctor
	private static final int DOCTOR_LOADER_ID = 1;
	private SimpleCursorAdapter _doctorAdapter;
	/**
	 * Limits preselection to one attempt, so later loader deliveries do not override the user's
	 * choice.
	 */
	private boolean _doctorSet;

	// Patient
	private static final int PATIENT_LOADER_ID = 2;
	private SimpleCursorAdapter _patientAdapter;
	private boolean _patientSet;

	// View elements
	private EditText etNotes;
	private Spinner spDoctor;
	private Spinner spPatient;
	private Button btnDateTime;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.appointment_fragment_screen, container, false);

		_p = new Preferences(getActivity());

		// View elements
		etNotes = (EditText)v.findViewById(R.id.etNotes);
		spDoctor = (Spinner)v.findViewById(R.id.spDoctor);
		spPatient = (Spinner)v.findViewById(R.id.spPatient);
		btnDateTime = (Button)v.findViewById(R.id.btnDateTime);
		btnDateTime.setOnClickListener(this);

		// Points a task still held in _save back at this fragment. Below, _save may then be
		// replaced by a new load task.
		if(_save != null)
			_save.setRun(this);
		
		// The assignment inside the condition stores the EDIT flag in _edit while testing it. With
		// no extras, _edit stays false.
		if(getActivity().getIntent().getExtras() != null && (_edit = getActivity().getIntent().getExtras()
				.getBoolean(AppointmentActivity.EDIT))) {
			// The load task reuses the _save field, so onDestroy detaches whichever task is
			// current.
			_id = getActivity().getIntent().getExtras().getLong(AppointmentActivity.ID);
			// Token 3: load
			_save = new GenericProgressAsyncTask((ActivityBase)getActivity(), this,
					getString(R.string.message_loading), Token.LOAD);
			_save.execute((Void[])null);
		}
		
		else {
			// The add-mode default is the current moment on a whole minute; for example,
			// 10:42:37.512 becomes 10:42:00.000.
			Calendar c = Calendar.getInstance();
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			_dateTime = c.getTimeInMillis();
			updateDateTimeButton();
			
			// Loaders start immediately in add mode. In edit mode they wait until onRunCompleted,
			// so the stored ids are known before preselection.
			loadDoctorAndPatient();
		}
		
		// Without this call onCreateOptionsMenu is never invoked and the Save item does not
		// appear.
		setHasOptionsMenu(true);
		
		return v;
	}
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.item_save_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {

		// Save
		case R.id.menu_dialog_save:

			// If validation fails nothing runs; validate has already shown a message.
			if(validate()) {
				// Token 1: save
				_save = new GenericProgressAsyncTask((ActivityBase)getActivity(), this, getString(R.string.message_saving), Token.SAVE);
				_save.execute((Void[])null);
			}

			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}
	
	
	/**
	 * Validate user input
	 * @return
	 */
	private boolean validate() {
		boolean ret = false;

		// Only the date is checked. Notes may be empty, and the spinner selections are not checked
		// here.
		if(_dateTime <= 0L) {
			T.s(getActivity(),
					String.format(getString(R.string.message_field_missing), getString(R.string.date_and_time)));
		}

		else ret = true;
		
		return ret;
	}
	
	
	@Override
	public void run(int token) {
		switch (token) {

		// Save
		case Token.SAVE:

			// Actual save
			if(_edit) {
				// Doctor and patient come from the spinners' selected item ids, which are the _id
				// column of the loader cursors; an empty spinner yields
				// AdapterView.INVALID_ROW_ID. A null insert result skips both the alarm reschedule
				// and the closing in onRunCompleted. An update always counts as success, whatever
				// row count it returns.
				getActivity().getContentResolver().update(Uri.withAppendedPath(Table.Appointment.CONTENT_URI, Long.toString(_id)),
						Table.Appointment.createValues(spDoctor.getSelectedItemId(), _dateTime, etNotes.getText().toString(), 
								spPatient.getSelectedItemId()), null, null);
			}
			
			else _saveUri = getActivity().getContentResolver().insert(Table.Appointment.CONTENT_URI, 
					Table.Appointment.createValues(spDoctor.getSelectedItemId(), _dateTime, etNotes.getText().toString(), 
							spPatient.getSelectedItemId()));

			// Reschedule the appointment alarm
			if(_edit || _saveUri != null)
				ScheduleAppointmentAlarm.scheduleNextAlarm(getActivity());

			break;
	
		// Load
		case Token.LOAD:
			
			ContentResolver cr = getActivity().getContentResolver();
			String[] columns = {"_id", "notes", "date_time", "doctor_id", "patient_id"};
			// Reads one row by appending the id to the appointment content URI.
			Cursor appointment = cr.query(Uri.withAppendedPath(Table.Appointment.CONTENT_URI, U.toString(_id)), columns, 
					null, null, null);
			// If the row is missing, the fields keep their defaults. _dateTime then stays 0, so
			// validate later refuses to save.
			if(appointment.moveToNext()){
				_notes = appointment.getString(appointment.getColumnIndex("notes"));
				_dateTime = appointment.getLong(appointment.getColumnIndex("date_time"));
				_doctorId = appointment.getLong(appointment.getColumnIndex("doctor_id"));
				_patientId = appointment.getLong(appointment.getColumnIndex("patient_id"));
			}
			appointment.close();

			break;
		}
	}

	
	@Override
	public void onRunCompleted(int token) {
		switch (token) {

		// Save
		case Token.SAVE:

			// The screen closes only after an update or a non-null insert URI; otherwise the form
			// stays open.
			if(_edit || _saveUri != null) {
				T.s(getActivity(), R.string.message_appointment_saved);
				getActivity().finish();
			}
			
			break;
	
		// Load
		case Token.LOAD:
			
			// Order matters: the loaders start only now, after _doctorId and _patientId are
			// filled, so onLoadFinished can match them.
			etNotes.setText(_notes);
			updateDateTimeButton();
			loadDoctorAndPatient();

			break;
		}
	}

	
	@Override
	public void onPreExecute(int token) {
	}

	
	/**
	 * Load doctor and patient
	 */
	private void loadDoctorAndPatient() {
		
		// Doctor
		String[] from = {"name"};
		int[] to = {android.R.id.text1};
		// On a repeat call the existing loader is restarted, so it queries afresh instead of
		// reusing its old result.
		if(getLoaderManager().getLoader(DOCTOR_LOADER_ID) == null)
			getLoaderManager().initLoader(DOCTOR_LOADER_ID, null, this);
		else getLoaderManager().restartLoader(DOCTOR_LOADER_ID, null, this);
		// The new adapter starts without a cursor; onLoadFinished swaps the loaded cursor in.
		_doctorAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_spinner_item, null, 
				from, to, 0);
		_doctorAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		spDoctor.setAdapter(_doctorAdapter);

		// Patient
		String[] from2 = {"name"};
		int[] to2 = {android.R.id.text1};
		if(getLoaderManager().getLoader(PATIENT_LOADER_ID) == null)
			getLoaderManager().initLoader(PATIENT_LOADER_ID, null, this);
		else getLoaderManager().restartLoader(PATIENT_LOADER_ID, null, this);
		_patientAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_spinner_item, null, 
				from2, to2, 0);
		_patientAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		spPatient.setAdapter(_patientAdapter);
	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		// An unknown loader id returns null.
		CursorLoader loader = null;

		// Doctor loader
		if(id == DOCTOR_LOADER_ID) {
			String[] projection = { "_id", "name", "speciality" };
			loader = new CursorLoader(getActivity(), Table.Doctor.CONTENT_URI, projection, null, null, null);
		}

		else if(id == PATIENT_LOADER_ID) {
			String[] projection = { "_id", "name" };
			loader = new CursorLoader(getActivity(), Table.Patient.CONTENT_URI, projection, null, null, null);
		}

		return loader;
	}


	@Override
	public void onLoadFinished(Loader<Cursor> loader,
			Cursor data) {

		// Doctor
		if(loader.getId() == DOCTOR_LOADER_ID) {
			// Any loader id other than the doctor's falls into the patient branch below.
			_doctorAdapter.swapCursor(data);
			if(_edit && !_doctorSet){
				Cursor current;
				// Scans the spinner rows, comparing each row's _id with the stored id. With no
				// match, the spinner keeps its first row. The false argument selects without
				// animation.
				for(int i = 0; i < spDoctor.getCount(); i++){
					current = (Cursor)spDoctor.getItemAtPosition(i);
					if(_doctorId == current.getLong(current.getColumnIndex("_id"))){
						spDoctor.setSelection(i, false);
						break;
					}
				}

				// Set even when no row matched, so preselection is attempted only once per
				// fragment instance.
				_doctorSet = true;
			}
		}

		// Patient
		else {
			_patientAdapter.swapCursor(data);
			if(_edit && !_patientSet){
				Cursor current;
				for(int i = 0; i < spPatient.getCount(); i++){
					current = (Cursor)spPatient.getItemAtPosition(i);
					if(_patientId == current.getLong(current.getColumnIndex("_id"))){
						spPatient.setSelection(i, false);
						break;
					}
				}

				_patientSet = true;
			}
		}
	}


	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
		// Doctor
		if(loader.getId() == DOCTOR_LOADER_ID)
			_doctorAdapter.swapCursor(null);

		// Patient
		else if(loader.getId() == PATIENT_LOADER_ID)
			_patientAdapter.swapCursor(null);
	}

	
	@Override
	public void onDestroy() {
		
		if(_save != null)
			_save.setRun(null);
		
		super.onDestroy();
	}

	   
	@Override
	public void onClick(View v) {
		
		// The picker starts from the current _dateTime and reports the chosen value through
		// onDateTimePicked.
		if(v.getId() == R.id.btnDateTime)
			DateTimePickerDialogFragment.launchDialog((ActivityBase)getActivity(), _dateTime, this);
	}


	@Override
	public void onDateTimePicked(long dateTime) {
		_dateTime = dateTime;
		updateDateTimeButton();
	}
	
	
	/**
	 * Update appointment date and time
	 */
	private void updateDateTimeButton() {
		// The TIME_FORMAT preference is passed straight to the formatter as its boolean flag.
		btnDateTime.setText(U.getFormattedDateTime(_dateTime, _p.getBoolean("TIME_FORMAT")));
	}
}
