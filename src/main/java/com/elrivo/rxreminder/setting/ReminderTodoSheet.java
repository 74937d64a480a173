/*
 * Dialog that exports one patient's reminders over a chosen date range to a PDF file. A cursor
 * loader fills the patient spinner from the provider, and two date buttons set _startDate and
 * _endDate, which default to the start and end of today. The export button checks storage and the
 * range, then starts a progress task whose run builds the file name and calls
 * PatientReminderPdfGenerator, keeping the outcome in _result. onRunCompleted turns that outcome
 * into a message and closes the dialog only after a successful export.
 */
package com.elrivo.rxreminder.setting;

import android.app.DatePickerDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;

import com.elrivo.commons.ActivityBase;
import com.elrivo.commons.DialogFragmentBase;
import com.elrivo.commons.GenericAsyncTaskRun;
import com.elrivo.commons.GenericProgressAsyncTask;
import com.elrivo.commons.utility.T;
import com.elrivo.commons.utility.U;
import com.elrivo.rxreminder.R;
import com.elrivo.rxreminder.contentprovider.Table;
import com.elrivo.rxreminder.export.ExportResult;
import com.elrivo.rxreminder.export.PatientReminderPdfGenerator;

import java.util.Calendar;

public class ReminderTodoSheet extends DialogFragmentBase implements LoaderManager.LoaderCallbacks<Cursor>, GenericAsyncTaskRun {
	private static final String CLASS_NAME = ReminderTodoSheet.class.getName();

	private static final int PATIENTS_LOADER_ID = 1;
	private Spinner spPatient;
	private Button btnStartDate;
	private Button btnEndDate;
	/**
	 * Epoch milliseconds at 00:00:00.000 local of the start day; compared with _endDate before
	 * export.
	 */
	private long _startDate;
	/**
	 * Epoch milliseconds at 23:59:59.000 of the end day, so a one-day range covers that whole day
	 * down to the last second.
	 */
	private long _endDate;
	private SimpleCursorAdapter _adapter;
	/**
	 * _result and _name are written by run and read by onRunCompleted to build the message and the
	 * shown path.
	 */
	private ExportResult _result;
	private String _name;
	private GenericProgressAsyncTask _exportTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.reminder_todo_sheet, container, true);
		spPatient = (Spinner) v.findViewById(R.id.spPatient);

		btnStartDate = (Button) v.findViewById(R.id.btnStartDate);
		btnStartDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				// Opens the picker on the day currently stored as the start.
				c.setTimeInMillis(_startDate);

				DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						Calendar calendar = Calendar.getInstance();
						calendar.set(Calendar.YEAR, year);
						calendar.set(Calendar.MONTH, monthOfYear);
						calendar.set(Calendar.DATE, dayOfMonth);
						// Start of the picked day, so the range includes all of it.
						calendar.set(Calendar.HOUR_OF_DAY, 0);
						calendar.set(Calendar.MINUTE, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						calendar.set(Calendar.SECOND, 0);
						_startDate = calendar.getTimeInMillis();
						btnStartDate.setText(U.getFormattedDate(view));
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
				datePickerDialog.show();
			}
		});

		btnEndDate = (Button) v.findViewById(R.id.btnEndDate);
		btnEndDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(_endDate);

				DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						Calendar calendar = Calendar.getInstance();
						calendar.set(Calendar.YEAR, year);
						calendar.set(Calendar.MONTH, monthOfYear);
						calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						// End of the picked day at 23:59:59 with zero milliseconds.
						calendar.set(Calendar.HOUR_OF_DAY, 23);
						calendar.set(Calendar.MINUTE, 59);
						calendar.set(Calendar.MILLISECOND, 0);
						calendar.set(Calendar.SECOND, 59);
						_endDate = calendar.getTimeInMillis();
						btnEndDate.setText(U.getFormattedDate(view));
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
				datePickerDialog.show();
			}
		});

		// Both defaults come from one calendar: first cleared to midnight for the start, then
		// moved to 23:59:59 for the end, so both buttons show the same day.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.SECOND, 0);
		_startDate = calendar.getTimeInMillis();
		btnEndDate.setText(U.getFormattedDate(calendar));

		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.SECOND, 59);
		_endDate = calendar.getTimeInMillis();
		btnStartDate.setText(U.getFormattedDate(calendar));

		Button btnExport = (Button) v.findViewById(R.id.btnExport);
		btnExport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!U.isExternalStorageAvailableAndWriteable()) {
					T.s(getActivity(), R.string.sd_card_not_available);
				} else if (_startDate > _endDate) {
					T.s(getActivity(), R.string.invalid_start_date);
				} else {
					_exportTask = new GenericProgressAsyncTask((ActivityBase) getActivity(), ReminderTodoSheet.this, getString(R.string.message_saving),
							0);
					_exportTask.execute((Void[]) null);
				}
			}
		});

		startLoaders();

		if (_exportTask != null) {
			_exportTask.setRun(this);
		}

		return v;
	}

	private void startLoaders() {
		Log.i(CLASS_NAME, "Starting loaders for patient and medicine.");
		String[] from = new String[] { "name" };
		int[] to = new int[] { android.R.id.text1 };

		if (getLoaderManager().getLoader(PATIENTS_LOADER_ID) == null) {
			getLoaderManager().initLoader(PATIENTS_LOADER_ID, null, this);
		} else {
			getLoaderManager().restartLoader(PATIENTS_LOADER_ID, null, this);
		}

		// The adapter starts with no cursor; onLoadFinished swaps the patient cursor in, and row
		// _id values become the spinner item ids read in run.
		_adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_spinner_item, null, from, to, 0);
		_adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		spPatient.setAdapter(_adapter);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] projection = { "_id", "name" };
		// Unlike the patients list, no row is left out here, so patient 1 can be exported too.
		return new CursorLoader(getActivity(), Table.Patient.CONTENT_URI, projection, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		_adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		_adapter.swapCursor(null);
	}

	@Override
	public void run(int token) {
		// The selected id is the patient _id; the selected item is the cursor placed on that row,
		// whose name goes into the file name.
		long patientId = spPatient.getSelectedItemId();
		Cursor patient = (Cursor) spPatient.getSelectedItem();
		String patientName = patient.getString(patient.getColumnIndex("name"));
		// For a name column holding abc the file is abc_ followed by the current milliseconds and
		// .pdf, so repeated exports do not reuse a name.
		_name = String.format("%s_%s.pdf", patientName, Long.toString(Calendar.getInstance().getTimeInMillis()));
		_result = PatientReminderPdfGenerator.writeToPdf(getActivity(), patientId, _startDate, _endDate, _name);
	}

	@Override
	public void onRunCompleted(int token) {
		// Only Exported closes the dialog; the other outcomes show a message and leave it open so
		// the patient or range can be changed.
		if (_result == ExportResult.Exported) {
			T.s(getActivity(), String.format(getString(R.string.exported), Environment.getExternalStorageDirectory() + "/" + _name));
			dismiss();
		} else if (_result == ExportResult.NoDataToExport) {
			T.s(getActivity(), R.string.no_reminders_to_export);
		} else if (_result == ExportResult.ExportFailed) {
			T.s(getActivity(), R.string.export_failed);
		} else if (_result == ExportResult.SDCardNotAvailable) {
			T.s(getActivity(), R.string.sd_card_not_available);
		}
	}

	@Override
	public void onPreExecute(int token) {
	}

	@Override
	public void onDestroy() {
		// Clears the export task's callback before the dialog fragment is destroyed.
		if (_exportTask != null) {
			_exportTask.setRun(null);
		}

		super.onDestroy();
	}
}
