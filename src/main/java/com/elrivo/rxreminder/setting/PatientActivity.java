/*
 * Screen that creates or edits one patient row through the patient content provider.
 * launchActivity packs an edit flag and a row id into the intent; onCreate reads them and, in edit
 * mode, starts a progress task that calls run with the load token, after which onRunCompleted
 * copies the loaded fields into the form. The save menu item checks the input and starts a second
 * task whose run inserts or updates the row, and onRunCompleted closes the screen once that
 * worked. The date of birth is held only in a field that the date picker changes, with 0 meaning
 * not set.
 */
package com.elrivo.rxreminder.setting;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.elrivo.commons.ActivityBase;
import com.elrivo.commons.GenericAsyncTaskRun;
import com.elrivo.commons.GenericProgressAsyncTask;
import com.elrivo.commons.utility.T;
import com.elrivo.commons.utility.U;
import com.elrivo.commons.utility.V;
import com.elrivo.rxreminder.R;
import com.elrivo.rxreminder.commons.Token;
import com.elrivo.rxreminder.contentprovider.Table;

import java.util.Calendar;

public class PatientActivity extends ActivityBase implements GenericAsyncTaskRun, View.OnClickListener {
	public static final String EDIT = "com.elrivo.rxreminder.PatientActivity.EDIT";
	public static final String ID = "com.elrivo.rxreminder.PatientActivity.ID";

	/**
	 * onCreate reads the id only when edit is true, so a caller creating a patient may pass any
	 * value.
	 */
	public static void launchActivity(Activity activity, boolean edit, long id) {
		Intent patientIntent = new Intent(activity, PatientActivity.class);
		patientIntent.putExtra(EDIT, edit);
		patientIntent.putExtra(ID, id);
		activity.startActivity(patientIntent);
	}

	private ActionBar _actionBar;
	private EditText etName;
	private Button btnDateOfBirth;
	private EditText etNotes;
	private Spinner spBloodGroup;
	private GenericProgressAsyncTask _save;
	private Uri _saveUri;
	/**
	 * Set from the intent in onCreate; it decides between update and insert in run, and in
	 * onRunCompleted it skips the insert result check.
	 */
	private boolean _edit;
	/**
	 * _name, _notes and _bloodGroup hold the values read by the load step in run until
	 * onRunCompleted puts them into the views.
	 */
	private String _name;
	/**
	 * Epoch milliseconds at local midnight of the picked day, or 0 while no date is chosen; 0
	 * passes the save check and opens the picker at today.
	 */
	private long _dateOfBirth;
	private int _bloodGroup;
	private String _notes;
	private long _id;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.patient_activity_screen);

		_actionBar = getSupportActionBar();
		_actionBar.setDisplayHomeAsUpEnabled(true);
		_actionBar.setDisplayUseLogoEnabled(false);

		etName = (EditText) findViewById(R.id.etName);
		etNotes = (EditText) findViewById(R.id.etNotes);
		spBloodGroup = (Spinner) findViewById(R.id.spBloodGroup);
		btnDateOfBirth = (Button) findViewById(R.id.btnDateOfBirth);
		btnDateOfBirth.setOnClickListener(this);

		ArrayAdapter<CharSequence> bloodGroupAdapter = ArrayAdapter.createFromResource(this, R.array.blood_group,
				android.R.layout.simple_spinner_item);
		bloodGroupAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		// The stored blood group is the spinner position, so the order of the blood_group array
		// decides which values are saved and restored.
		spBloodGroup.setAdapter(bloodGroupAdapter);

		if (_save != null) {
			_save.setRun(this);
		}

		// The assignment inside the condition records the edit flag; with no extras, as when
		// started from the patients list add item, _edit stays false and the form opens empty.
		if (getIntent().getExtras() != null && (_edit = getIntent().getExtras().getBoolean(EDIT)) == true) {
			_actionBar.setTitle(R.string.edit_patient);
			_id = getIntent().getExtras().getLong(ID);
			// Token 3 loads the existing patient
			_save = new GenericProgressAsyncTask(this, this, getString(R.string.message_loading), Token.LOAD);
			_save.execute((Void[]) null);
		} else {
			_actionBar.setTitle(R.string.new_patient);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.item_save_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				handled = true;
				break;
			case R.id.menu_dialog_save:
				handled = true;
				if (V.isTextEmpty(etName)) {
					T.s(this, R.string.message_name_missing);
				} else if (0 != _dateOfBirth && _dateOfBirth > Calendar.getInstance().getTimeInMillis()) {
					T.s(this, R.string.message_invalid_date_of_birth);
				} else {
					// Token 1 saves the patient
					_save = new GenericProgressAsyncTask(this, this, getString(R.string.message_saving), Token.SAVE);
					_save.execute((Void[]) null);
				}
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	@Override
	public void onDestroy() {
		if (_save != null) {
			_save.setRun(null);
		}

		super.onDestroy();
	}

	@Override
	public void run(int token) {
		switch (token) {
			case Token.SAVE:
				// Both branches build the same values from the current views; editing targets the
				// row URI ending in _id, while a new patient is inserted and the returned URI is
				// kept for onRunCompleted.
				if (_edit) {
					getContentResolver().update(Uri.withAppendedPath(Table.Patient.CONTENT_URI, Long.toString(_id)),
							Table.Patient.createValues(etName.getText().toString(), _dateOfBirth, spBloodGroup.getSelectedItemPosition(), etNotes
									.getText().toString()), null, null);
				} else {
					_saveUri = getContentResolver().insert(
							Table.Patient.CONTENT_URI,
							Table.Patient.createValues(etName.getText().toString(), _dateOfBirth, spBloodGroup.getSelectedItemPosition(), etNotes
									.getText().toString()));
				}
				break;
			case Token.LOAD:
				Cursor cursor = getContentResolver().query(Uri.withAppendedPath(Table.Patient.CONTENT_URI, U.toString(_id)),
						new String[] { "name", "notes", "date_of_birth", "blood_group" },
						null, null, null);
				// If no row matches, the fields keep their defaults, so the form gets empty text
				// and the first blood group.
				if (cursor.moveToNext()) {
					_name = cursor.getString(cursor.getColumnIndex("name"));
					_notes = cursor.getString(cursor.getColumnIndex("notes"));
					_dateOfBirth = cursor.getLong(cursor.getColumnIndex("date_of_birth"));
					_bloodGroup = cursor.getInt(cursor.getColumnIndex("blood_group"));
				}
				cursor.close();
				break;
		}
	}

	@Override
	public void onPreExecute(int token) {
	}

	@Override
	public void onRunCompleted(int token) {
		switch (token) {
			case Token.SAVE:
				// A null insert URI leaves the screen open with no message, so the user can try
				// saving again.
				if (_edit || _saveUri != null) {
					T.s(this, R.string.message_patient_saved);
					finish();
				}
				break;
			case Token.LOAD:
				etName.setText(_name);
				spBloodGroup.setSelection(_bloodGroup);
				etNotes.setText(_notes);
				updateDateOfBirthButtonText();
				break;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnDateOfBirth) {
			Calendar c = Calendar.getInstance();
			// An unset date opens the picker at today; otherwise it opens at the stored birth
			// date.
			c.setTimeInMillis(0 == _dateOfBirth ? c.getTimeInMillis() : _dateOfBirth);

			DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// The time is cleared to 00:00:00.000 local, so any pick on the same day
					// stores the same value, the start of that day.
					Calendar calendar = Calendar.getInstance();
					calendar.set(Calendar.YEAR, year);
					calendar.set(Calendar.MONTH, monthOfYear);
					calendar.set(Calendar.DATE, dayOfMonth);
					calendar.set(Calendar.HOUR_OF_DAY, 0);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					calendar.set(Calendar.SECOND, 0);
					_dateOfBirth = calendar.getTimeInMillis();
					updateDateOfBirthButtonText();
				}
			}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
			datePickerDialog.show();
		}
	}

	private void updateDateOfBirthButtonText() {
		btnDateOfBirth.setText(U.getFormattedDate(_dateOfBirth));
	}
}
