/*
 * Adds or edits one doctor row through the content provider. onCreateView reads the edit flag and
 * id from the host activity's Intent, and in edit mode it starts a progress task that loads the
 * row. For each token, run does the query or write and keeps the results in fields. onRunCompleted
 * then copies them into the views or closes the screen. The map picker's Address fills the address
 * text and the coordinates that are saved. The held task gets this fragment as its callback again
 * when the view is recreated, and that callback is cleared in onDestroy.
 */
package com.elrivo.rxreminder.doctor;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.elrivo.commons.ActivityBase;
import com.elrivo.commons.FragmentBase;
import com.elrivo.commons.GenericAsyncTaskRun;
import com.elrivo.commons.GenericProgressAsyncTask;
import com.elrivo.commons.LocationPickMapActivity;
import com.elrivo.commons.utility.T;
import com.elrivo.commons.utility.U;
import com.elrivo.rxreminder.R;
import com.elrivo.rxreminder.contentprovider.Table;

import java.util.Locale;

public class DoctorFrament extends FragmentBase implements View.OnClickListener, GenericAsyncTaskRun {
	/**
	 * Request code for the map picker, matched in onActivityResult.
	 */
	private static final int PICK_LOCATION = 1;
	// Tokens passed to the background task
	private static final int RUN_SAVE = 1;
	private static final int RUN_POPULATE = 3;
	private Address _addressLoc;
	/**
	 * Saved coordinates. They stay 0 unless a location was picked or an existing row was loaded.
	 */
	private double _latitude;
	private double _longitude;
	/**
	 * Holds the latest task, whether a load or a save, so its callback can be reattached or
	 * cleared.
	 */
	private GenericProgressAsyncTask _save;
	/**
	 * Row URI returned by the insert. If it is null, onRunCompleted keeps the screen open.
	 */
	private Uri _saveUri;
	private boolean _edit;
	private long _id;
	private EditText etName;
	private EditText etSpeciality;
	private EditText etAddress;
	private EditText etContactNo;
	private EditText etAppointmentContactNo;
	private EditText etNotes;
	/**
	 * Filled by the RUN_POPULATE query and applied to the EditTexts only in onRunCompleted.
	 */
	private String _name;
	private String _address;
	private String _appointmentContactNo;
	private String _contactNo;
	private String _speciality;
	private String _notes;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.doctor_fragment_screen, container, false);
		etName = (EditText) v.findViewById(R.id.etName);
		etSpeciality = (EditText) v.findViewById(R.id.etSpeciality);
		etAddress = (EditText) v.findViewById(R.id.etAddress);
		etContactNo = (EditText) v.findViewById(R.id.etContactNo);
		etAppointmentContactNo = (EditText) v.findViewById(R.id.etAppointmentContactNo);
		etNotes = (EditText) v.findViewById(R.id.etNotes);
		((Button) v.findViewById(R.id.btnPickLocation)).setOnClickListener(this);

		// A task kept from before the view was recreated is pointed at this fragment again.
		if (_save != null) {
			_save.setRun(this);
		}

		// The assignment inside the condition sets _edit. Each view creation in edit mode starts a
		// fresh load of the row.
		if (getActivity().getIntent().getExtras() != null
				&& (_edit = getActivity().getIntent().getExtras().getBoolean(DoctorActivity.EDIT))) {
			_id = getActivity().getIntent().getExtras().getLong(DoctorActivity.ID);
			_save = new GenericProgressAsyncTask((ActivityBase) getActivity(), this, getString(R.string.message_loading),
					RUN_POPULATE);
			_save.execute((Void[]) null);
		}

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
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.menu_dialog_save:
				// An invalid form still counts as handled, because validate has already shown the
				// message.
				if (validate()) {
					_save = new GenericProgressAsyncTask((ActivityBase) getActivity(), this,
							getString(R.string.message_saving), RUN_SAVE);
					_save.execute((Void[]) null);
					handled = true;
				} else {
					handled = true;
				}
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnPickLocation:
				Intent locationPickIntent = new Intent(getActivity(), LocationPickMapActivity.class);
				startActivityForResult(locationPickIntent, PICK_LOCATION);
				break;
		}
	}

	private boolean validate() {
		boolean valid = false;
		// Only the name is required. A name made only of whitespace counts as missing.
		if (etName.getText().toString().trim().length() == 0) {
			T.s(getActivity(), String.format(getString(R.string.message_field_missing), getString(R.string.name)));
		} else {
			valid = true;
		}
		return valid;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case PICK_LOCATION:
					_addressLoc = data.getParcelableExtra("com.elrivo.commons.LocationPickMapActivity.LOCATION");
					StringBuilder address = new StringBuilder();
					// getMaxAddressLineIndex is inclusive. With two lines the text becomes
					// "line0\nline1\nCountry\n", and with none (-1) only the country line is
					// added.
					for (int i = 0; i <= _addressLoc.getMaxAddressLineIndex(); i++) {
						address.append(String.format("%s\n", _addressLoc.getAddressLine(i)));
					}
					address.append(String.format("%s\n", _addressLoc.getCountryName()));
					_latitude = _addressLoc.getLatitude();
					_longitude = _addressLoc.getLongitude();
					etAddress.setText(address.toString());
					break;
			}
		}
	}

	@Override
	public void run(int token) {
		switch (token) {
			case RUN_SAVE:
				// Edit mode updates the row at CONTENT_URI/_id. Otherwise a new row is inserted,
				// and its URI is kept for onRunCompleted.
				if (_edit) {
					getActivity().getContentResolver().update(Uri.withAppendedPath(Table.Doctor.CONTENT_URI, Long.toString(_id)),
							Table.Doctor.createValues(etName.getText().toString(), etSpeciality.getText().toString(), etAddress
									.getText().toString(), etNotes.getText().toString(), etContactNo.getText().toString(),
									etAppointmentContactNo.getText().toString(), _latitude, _longitude), null, null);
				} else {
					_saveUri = getActivity().getContentResolver().insert(Table.Doctor.CONTENT_URI,
							Table.Doctor.createValues(etName.getText().toString(), etSpeciality.getText().toString(), etAddress
									.getText().toString(), etNotes.getText().toString(), etContactNo.getText().toString(),
									etAppointmentContactNo.getText().toString(), _latitude, _longitude));
				}
				break;
			case RUN_POPULATE:
				Cursor cursor = getActivity().getContentResolver().query(Uri.withAppendedPath(Table.Doctor.CONTENT_URI, U.toString(_id)),
						new String[] { "name", "notes", "address", "appointment_contact_no", "contact_no", "latitude",
								"longitude", "speciality" }, null, null, null);
				// If no row matches, the fields keep their earlier values.
				if (cursor.moveToNext()) {
					_name = cursor.getString(cursor.getColumnIndex("name"));
					_notes = cursor.getString(cursor.getColumnIndex("notes"));
					_address = cursor.getString(cursor.getColumnIndex("address"));
					_speciality = cursor.getString(cursor.getColumnIndex("speciality"));
					_contactNo = cursor.getString(cursor.getColumnIndex("contact_no"));
					_appointmentContactNo = cursor.getString(cursor.getColumnIndex("appointment_contact_no"));
					_latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
					_longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
				}
				cursor.close();
				break;
		}
	}

	@Override
	public void onRunCompleted(int token) {
		switch (token) {
			case RUN_SAVE:
				// After an update the screen always closes. After an insert it closes only when a
				// row URI came back.
				if (_edit || _saveUri != null) {
					T.s(getActivity(), R.string.message_doctor_saved);
					getActivity().finish();
				}
				break;
			case RUN_POPULATE:
				etName.setText(_name);
				etAddress.setText(_address);
				etAppointmentContactNo.setText(_appointmentContactNo);
				etContactNo.setText(_contactNo);
				etSpeciality.setText(_speciality);
				etNotes.setText(_notes);
				// Rebuilds _addressLoc from the loaded coordinates so it matches the stored
				// location.
				_addressLoc = new Address(Locale.getDefault());
				_addressLoc.setLatitude(_latitude);
				_addressLoc.setLongitude(_longitude);
				break;
		}
	}

	@Override
	public void onPreExecute(int token) {
	}

	@Override
	public void onDestroy() {
		// Clears the task's callback reference to this fragment before it is destroyed.
		if (_save != null) {
			_save.setRun(null);
		}
		super.onDestroy();
	}
}
