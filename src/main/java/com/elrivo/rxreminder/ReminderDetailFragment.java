/*
 * Edits one medication reminder: a new one starts with today's start and end times, and an
 * existing one is read by id on a background task and then shown. Child screens return its
 * schedule, medicine list, metrics and per-medicine dosage into fields on this object. Two cursor
 * loaders fill the patient spinner and the chosen-medicine list. Save writes the reminder row and
 * then expands its schedule into instance rows. Save and delete both reschedule the next alarm,
 * and the task callback then refreshes the widget and closes the screen.
 */
package com.elrivo.rxreminder;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.elrivo.commons.ActivityBase;
import com.elrivo.commons.FragmentBase;
import com.elrivo.commons.GenericAsyncTaskRun;
import com.elrivo.commons.GenericProgressAsyncTask;
import com.elrivo.commons.utility.T;
import com.elrivo.commons.utility.U;
import com.elrivo.commons.utility.V;
import com.elrivo.rxreminder.alarm.ScheduleAlarm;
import com.elrivo.rxreminder.commons.Token;
import com.elrivo.rxreminder.contentprovider.Table;
import com.elrivo.rxreminder.medicine.MedicineSelectionActivity;
import com.elrivo.rxreminder.setting.MetricSelectionActivity;
import com.elrivo.rxreminder.widget.RxWidgetProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReminderDetailFragment extends FragmentBase implements
		LoaderManager.LoaderCallbacks<Cursor>, GenericAsyncTaskRun, View.OnClickListener {

	private static final String CLASS_NAME = ReminderDetailFragment.class
			.getName();

	/**
	 * Alias that the medicines query gives to the unit name column; the dosage button reads it
	 * back from the cursor under this name.
	 */
	private static final String UNIT_NAME_COLUMN = "UNIT_NAME";

	/**
	 * Request codes for startActivityForResult; onActivityResult uses them to tell which child
	 * screen returned.
	 */
	private static final int TIME_REQUEST_ID = 2;
	private static final int MEDICINE_REQUEST_ID = 3;
	private static final int METRIC_REQUEST_ID = 4;
	private static final int MEDICINE_DOSAGE_REQUEST_ID = 5;

	/**
	 * Loader ids shared by onCreateLoader, onLoadFinished and onLoaderReset to tell the two
	 * queries apart.
	 */
	private static final int PATIENTS_LOADER_ID = 1;
	private static final int MEDICINES_LOADER_ID = 2;

	/**
	 * Comma-separated times of day such as "800,1330"; save reads each part as hours times 100
	 * plus minutes.
	 */
	private String _time = "";
	private String _name = "";
	/**
	 * Comma-separated medicine ids, spliced directly into the SQL IN list of the medicines query.
	 */
	private String _medicines = "";
	private String _metrics = "";
	private EditText etName;
	private Spinner spPatient;
	private long _patientId, _id, _startDate, _endDate;
	private SimpleCursorAdapter _adapter;
	private SimpleCursorAdapter _medicationsAdapter;
	private ListView lvMedications;
	/**
	 * Holds whichever load, save or delete task ran most recently, so its callback target can be
	 * set again or cleared.
	 */
	private GenericProgressAsyncTask _save;
	private boolean _edit;
	private Uri _uri;
	private int _frequency;
	private int _multiplier;
	/**
	 * Keyed by medicine id as a string; each value is that medicine's custom dosage JSON. A
	 * medicine with no key uses its default dosage.
	 */
	private JSONObject _customDosage = new JSONObject();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.reminder_detail_fragment_screen,
				container, false);

		((ImageButton) v.findViewById(R.id.btnReminderDetails))
				.setOnClickListener(this);
		((ImageButton) v.findViewById(R.id.btnMetrics))
				.setOnClickListener(this);
		((Button) v.findViewById(R.id.btnAddMedication))
				.setOnClickListener(this);

		spPatient = (Spinner) v.findViewById(R.id.spPatient);
		etName = (EditText) v.findViewById(R.id.etName);
		lvMedications = (ListView) v.findViewById(R.id.lvMedications);

		// The launching intent says whether this is an edit and which reminder id to load; without
		// extras the screen creates a new reminder.
		Bundle extras = getActivity().getIntent().getExtras();

		if (extras != null) {
			_id = extras
					.getLong("com.elrivo.rxreminder.ReminderDetailActivity.ID");
			_edit = extras
					.getBoolean("com.elrivo.rxreminder.ReminderDetailActivity.EDIT");
		}

		// If a task is already held while the view is rebuilt, point its callbacks back at this
		// fragment.
		if (_save != null)
			_save.setRun(this);

		// For an edit, loaders start only after the load task finishes (see onRunCompleted), so
		// the medicine query and spinner selection see the loaded values.
		if (_edit) {
			Log.i(CLASS_NAME, "Fetching data of reminder for edit.");

			_save = new GenericProgressAsyncTask((ActivityBase) getActivity(),
					this, getString(R.string.message_loading),
					Token.LOAD);
			_save.execute((Void[]) null);
		} else {
			Log.i(CLASS_NAME, "Setting up data for new reminder.");

			// The default range is today: start at 00:00:00.000 and end at 23:59:59.000, so one
			// daily pass gives one set of instances.
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			calendar.set(Calendar.SECOND, 0);

			_startDate = calendar.getTimeInMillis();

			calendar.set(Calendar.HOUR_OF_DAY, 23);
			calendar.set(Calendar.MINUTE, 59);
			calendar.set(Calendar.MILLISECOND, 0);
			calendar.set(Calendar.SECOND, 59);
			_endDate = calendar.getTimeInMillis();

			// A step of 1 means instances repeat every day, week or month, not every few.
			_multiplier = 1;

			startLoaders();
		}

		setHasOptionsMenu(true);

		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.reminder_detail, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Menu items handled here return true; any other item is passed to the superclass.
		boolean ret = true;

		switch (item.getItemId()) {

		case R.id.menu_reminder_detail_save:

			save();
			break;
		case R.id.menu_reminder_detail_delete:

			delete();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case TIME_REQUEST_ID:

				// Takes the whole schedule from the time screen, replacing all five schedule
				// fields at once.
				Bundle bundle = data.getExtras();

				_startDate = bundle
						.getLong("com.elrivo.rxreminder.ReminderTimeActivity.START_DATE");
				_endDate = bundle
						.getLong("com.elrivo.rxreminder.ReminderTimeActivity.END_DATE");
				_frequency = bundle
						.getInt("com.elrivo.rxreminder.ReminderTimeActivity.FREQUENCY");
				_multiplier = bundle
						.getInt("com.elrivo.rxreminder.ReminderTimeActivity.MULTIPLIER");
				_time = bundle
						.getString("com.elrivo.rxreminder.ReminderTimeActivity.TIME");

				break;

			case MEDICINE_REQUEST_ID:

				// Joins the returned ids with commas, so {4, 7, 9} becomes "4,7,9" and an empty
				// array gives "".
				long[] medicines = data
						.getLongArrayExtra("com.elrivo.rxreminder.MedicineSelectionActivity.MEDICINES");

				StringBuilder builder = new StringBuilder();
				for (int i = 0; i < medicines.length - 1; i++) {
					builder.append(Long.toString(medicines[i])
							+ ",");
				}
				if (medicines.length > 0)
					builder.append(Long.toString(medicines[medicines.length - 1]));

				_medicines = builder.toString();

				// The medicines query has the id list built into its SQL, so it must be rebuilt to
				// show the new selection.
				getLoaderManager().restartLoader(MEDICINES_LOADER_ID, null,
						this);

				break;
			case METRIC_REQUEST_ID:
				long[] metrics = data
						.getLongArrayExtra("com.elrivo.rxreminder.MetricSelectionActivity.METRICS");

				builder = new StringBuilder();
				for (int i = 0; i < metrics.length - 1; i++) {
					builder.append(Long.toString(metrics[i])
							+ ",");
				}
				if (metrics.length > 0)
					builder.append(Long.toString(metrics[metrics.length - 1]));

				_metrics = builder.toString();

				break;

			case MEDICINE_DOSAGE_REQUEST_ID:

				// The old entry for this medicine is always removed first. The new JSON is stored
				// only if it has keys, so an empty object clears the custom dosage. If parsing
				// fails, the medicine is left with no custom entry.
				Bundle dosageBundle = data.getExtras();
				long id = dosageBundle
						.getLong("com.elrivo.rxreminder.ReminderMedicineDosageActivity.MEDICINE_ID");
				String sId = Long.toString(id);

				if (_customDosage.has(sId))
					_customDosage.remove(sId);

				String dosage = dosageBundle
						.getString("com.elrivo.rxreminder.ReminderMedicineDosageActivity.MEDICINE_CUSTOM_DOSAGE");
				try {
					JSONObject tempCustom = new JSONObject(dosage);

					if (tempCustom.length() > 0)
						_customDosage.put(sId, tempCustom);

				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;
			}
		}
	}

	/**
	 * Creates both adapters with no cursor; onLoadFinished gives them cursors. On a rebuilt view
	 * the patients loader is restarted if it already exists.
	 */
	private void startLoaders() {
		Log.i(CLASS_NAME, "Starting loaders for patient and medicine.");

		String[] fromCols = new String[] { "name" };
		int[] toViews = new int[] { android.R.id.text1 };

		if (getLoaderManager().getLoader(PATIENTS_LOADER_ID) == null)
			getLoaderManager().initLoader(PATIENTS_LOADER_ID, null, this);
		else
			getLoaderManager().restartLoader(PATIENTS_LOADER_ID, null, this);

		_adapter = new SimpleCursorAdapter(getActivity(),
				android.R.layout.simple_spinner_item, null, fromCols, toViews,
				0);
		_adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		spPatient.setAdapter(_adapter);

		getLoaderManager().initLoader(MEDICINES_LOADER_ID, null, this);

		// The third "name" entry only routes the dosage button through the view binder; the binder
		// ignores its text.
		fromCols = new String[] { "name",
				"DETAIL_CAT",
				"name", };
		_medicationsAdapter = new SimpleCursorAdapter(getActivity(),
				R.layout.medicine_dosage_list_item, null, fromCols, new int[] {
						android.R.id.text1, android.R.id.text2,
						R.id.btnCustomizeDosage }, 0);
		_medicationsAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Cursor cursor,
					int columnIndex) {

				boolean handled = true;

				// The button's tag records the row position so the shared click listener can find
				// its cursor row.
				if (view instanceof Button) {
					Button button = (Button) view;
					button.setTag(Integer.valueOf(cursor.getPosition()));
					button.setOnClickListener(null);
					button.setOnClickListener(customizeDosageClicked);
				} else if (columnIndex == cursor
						.getColumnIndex("DETAIL_CAT")) {

					long id = cursor.getLong(cursor
							.getColumnIndex("_id"));

					String detail = cursor.getString(columnIndex);
					if (_customDosage.has(Long.toString(id))) {
						int commaIndex = detail.lastIndexOf(",");
						if (-1 != commaIndex) {
							detail = String
									.format("%s, %s",
											getString(R.string.custom_dosage),
											detail.substring(commaIndex + 1));
						}
					}

					TextView textView = (TextView) view;
					textView.setText(detail);
				} else
					handled = false;

				return handled;
			}
		});
		lvMedications.setAdapter(_medicationsAdapter);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		CursorLoader loader = null;

		if (id == PATIENTS_LOADER_ID) {
			String[] cols = new String[] { "_id",
					"name" };
			loader = new CursorLoader(getActivity(),
					Table.Patient.CONTENT_URI, cols, null, null, null);
		} else if (id == MEDICINES_LOADER_ID) {

			// Joins each medicine to its unit. It builds the detail text from amount, unit name
			// and a meal-timing label chosen by when_to_take (0 to 3). The clause comparing the id
			// list to '' returns no rows when no medicine is selected.
			String sql = String
					.format("SELECT a._ID AS %s, a.%s AS %s,b.%s AS %s, a.%s AS %s, "
							+ "(a.%s || ' ' || b.%s ||', '|| "
							+ "(CASE WHEN a.%s = 1 THEN '%s' "
							+ "WHEN a.%s = 2 THEN '%s' "
							+ "WHEN a.%s = 0 THEN '%s' "
							+ "WHEN a.%s = 3 THEN '%s' END)) AS DETAIL_CAT "
							+ "FROM %s AS a, %s AS b WHERE a.%s = b.%s AND (a.%s IN (%s)) "
							+ "AND '%s' <> '' ORDER BY a.%s",
							"_id", "name",
							"name",
							"name",
							UNIT_NAME_COLUMN,
							"how_much",
							"how_much",
							"how_much", "name",
							"when_to_take",
							getString(R.string.between_meals),
							"when_to_take",
							getString(R.string.after_meals),
							"when_to_take",
							getString(R.string.before_meals),
							"when_to_take",
							getString(R.string.none),
							"medicine",
							"unit", "unit_id",
							"_id", "_id", _medicines, _medicines,
							"name");

			loader = new CursorLoader(getActivity(), Table.PATH_RAW_QUERY_URI,
					null, sql, null, null);
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		// Selects the spinner row whose _id matches _patientId; if none matches, the selection is
		// left unchanged.
		if (loader.getId() == PATIENTS_LOADER_ID) {

			_adapter.swapCursor(data);

			for (int i = 0; i < spPatient.getCount(); i++) {

				Cursor c = (Cursor) spPatient.getItemAtPosition(i);
				long id = c.getLong(c
						.getColumnIndex("_id"));

				if (id == _patientId) {
					spPatient.setSelection(i);
					break;
				}
			}
		} else if (loader.getId() == MEDICINES_LOADER_ID) {
			_medicationsAdapter.swapCursor(data);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

		// Drops the adapter's cursor when the loader's data is no longer valid.
		if (loader.getId() == PATIENTS_LOADER_ID) {
			_adapter.swapCursor(null);
		} else if (loader.getId() == MEDICINES_LOADER_ID) {
			_medicationsAdapter.swapCursor(null);
		}
	}

	@Override
	public void run(int token) {
		switch (token) {
		case Token.LOAD:

			Cursor cursor = getActivity()
					.getContentResolver()
					.query(Uri.withAppendedPath(Table.Reminder.CONTENT_URI,
							U.toString(_id)),
							new String[] {
									"_id",
									"end_date",
									"custom_dosage",
									"frequency",
									"medicines",
									"multiplier",
									"name",
									"notes",
									"patient_id",
									"start_date",
									"time",
									"metrics" }, null,
							null, null);

			// Copies the row's columns into the edit fields; the load result is the last row read.
			while (cursor.moveToNext()) {
				_startDate = cursor.getLong(cursor
						.getColumnIndex("start_date"));
				_endDate = cursor.getLong(cursor
						.getColumnIndex("end_date"));
				_frequency = cursor.getInt(cursor
						.getColumnIndex("frequency"));
				_time = cursor.getString(cursor
						.getColumnIndex("time"));
				_name = cursor.getString(cursor
						.getColumnIndex("name"));
				_medicines = cursor.getString(cursor
						.getColumnIndex("medicines"));
				_patientId = cursor.getLong(cursor
						.getColumnIndex("patient_id"));
				_multiplier = cursor.getInt(cursor
						.getColumnIndex("multiplier"));
				_metrics = cursor.getString(cursor
						.getColumnIndex("metrics"));

				String custom = cursor
						.getString(cursor
								.getColumnIndex("custom_dosage"));

				// An empty custom_dosage string, or one that is not valid JSON, leaves no custom
				// dosages.
				if (custom.length() != 0) {
					try {
						_customDosage = new JSONObject(custom);
					} catch (JSONException e) {
						_customDosage = new JSONObject();
						e.printStackTrace();
					}
				} else
					_customDosage = new JSONObject();
			}

			cursor.close();

			break;
		case Token.SAVE:

			Log.i(CLASS_NAME, "Saving reminder details.");

			String reminderId = Long.toString(_id);
			// The spinner's item id is the patient row's _id, because the adapter's cursor has an
			// _id column.
			_patientId = spPatient.getSelectedItemId();
			List<Long> instances = null;

			// On edit, not-done instances are deleted and the dates of the remaining (done) ones
			// are kept. The loop below skips those exact times so a taken dose is not created
			// again.
			if (_edit) {

				// Update values for the selected reminder

				getActivity()
						.getContentResolver()
						.update(Uri.withAppendedPath(
								Table.Reminder.CONTENT_URI, reminderId),
								Table.Reminder.createValues(etName.getText()
										.toString(), _patientId, _startDate,
										_endDate, _frequency, _medicines,
										_time, _multiplier,
										_customDosage.toString(), _metrics),
								null, null);

				// Delete pending instances of the reminder so that new ones can
				// be created.

				getActivity()
						.getContentResolver()
						.delete(Table.ReminderInstance.CONTENT_URI,
								String.format("%s=? AND %s=0",
										"reminder_id",
										"done"),
								new String[] { reminderId });

				instances = new ArrayList<Long>();

				Cursor c = getActivity()
						.getContentResolver()
						.query(Table.ReminderInstance.CONTENT_URI,
								new String[] { "date" },
								String.format("%s=?",
										"reminder_id"),
								new String[] { reminderId }, null);

				while (c.moveToNext()) {
					long date = c
							.getLong(c
									.getColumnIndex("date"));
					instances.add(date);
				}

				c.close();

			} else {

				// Save as a new reminder

				_uri = getActivity()
						.getContentResolver()
						.insert(Table.Reminder.CONTENT_URI,
								Table.Reminder.createValues(etName.getText()
										.toString(), _patientId, _startDate,
										_endDate, _frequency, _medicines,
										_time, _multiplier,
										_customDosage.toString(), _metrics));

				// The new row id is taken from the last path segment of the returned URI.
				if (_uri != null) {
					reminderId = _uri.getLastPathSegment();
					_id = Long.parseLong(reminderId);
				}
			}

			// Instances are made only for an edit with a known id or a successful insert.
			if ((_edit && 0 != _id) || _uri != null) {
				Log.i(CLASS_NAME, "Creating reminder instances.");

				// Default frequency is DAY
				int field = Calendar.DATE;
				int multiplier = _multiplier;

				// Frequency 1 steps by weeks and 2 by months; any other value keeps daily steps.
				switch (_frequency) {
				case 1:
					field = Calendar.WEEK_OF_YEAR;
					break;
				case 2:
					field = Calendar.MONTH;
					break;
				}

				Calendar date = Calendar.getInstance();
				date.setTimeInMillis(_startDate);

				// Create instances for time period between start and end
				String[] parts = _time.split(",");

				if (parts.length > 0) {

					long[] timeInMillis = new long[parts.length];

					// Changes "HHMM" to an offset from the start of the day: "0830" is 830, then 8
					// h and 30 min, which is 30,600,000 ms. An empty or non-digit part stays 0,
					// which is the start of the day.
					for (int i = 0; i < parts.length; i++) {
						if (!TextUtils.isEmpty(parts[i])
								&& TextUtils.isDigitsOnly(parts[i])) {
							timeInMillis[i] = Long.parseLong(parts[i]);

							// timeInMillis will be of the form '1200' i.e. only
							// hours and minutes
							long hours = timeInMillis[i] / 100;
							long mins = timeInMillis[i] % 100;
							hours = hours * 60 * 60 * 1000;
							mins = mins * 60 * 1000;
							timeInMillis[i] = hours + mins;
						}
					}

					ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();

					// For each step from the start date until the end date is passed, one instance
					// is added for each time of day. For example, a start and end on the same day
					// with times "800,2000" gives two instances.
					while (date.getTimeInMillis() <= _endDate) {

						for (int i = 0; i < timeInMillis.length; i++) {
							long instanceTime = date.getTimeInMillis()
									+ timeInMillis[i];

							if (instances == null
									|| !instances.contains(instanceTime)) {

								ContentValues values = Table.ReminderInstance
										.createValues(reminderId, instanceTime);
								valuesList.add(values);
							}
						}

						date.add(field, multiplier);

						// Rows are inserted in batches of ten or more to keep each pending list
						// small.
						if (valuesList.size() >= 10) {
							getActivity()
									.getContentResolver()
									.bulkInsert(
											Table.ReminderInstance.CONTENT_URI,
											valuesList
													.toArray(new ContentValues[1]));

							valuesList.clear();
						}
					}

					// Inserts whatever is left over from the last partial batch.
					if (valuesList.size() > 0) {
						getActivity()
								.getContentResolver()
								.bulkInsert(Table.ReminderInstance.CONTENT_URI,
										valuesList.toArray(new ContentValues[1]));

						valuesList.clear();
					}
				}
			}
			
			// Runs after every save, even a failed one, so the next alarm reflects the current
			// instances.
			ScheduleAlarm
					.scheduleNextAlarm(getActivity().getApplicationContext());
			
			break;

		case Token.DELETE:

			Log.i(CLASS_NAME, "Deleting reminder.");

			int rowsDeleted = getActivity()
					.getContentResolver()
					.delete(Uri.withAppendedPath(Table.Reminder.CONTENT_URI,
							Long.toString(_id)), null, null);

			// Instance rows are removed only when the reminder row itself was deleted.
			if (rowsDeleted > 0) {
				getActivity()
						.getContentResolver()
						.delete(Table.ReminderInstance.CONTENT_URI,
								String.format("%s=?",
										"reminder_id"),
								new String[] { Long.toString(_id) });
			}

			ScheduleAlarm
					.scheduleNextAlarm(getActivity().getApplicationContext());
			
			break;
		}

	}

	@Override
	public void onRunCompleted(int token) {

		switch (token) {
		// Fills the name, then starts the loaders now that _medicines and _patientId hold the
		// loaded values.
		case Token.LOAD:
			etName.setText(_name);
			startLoaders();

			break;
		case Token.SAVE:

			// Success means an edit, or an insert that returned a URI. The same success message is
			// shown for both. Then the widget is refreshed and the screen closes.
			if (_edit || _uri != null) {
				T.s(getActivity(), R.string.message_reminder_created);

				RxWidgetProvider.sendAppWidgetUpdateBroadcast(getActivity());

				getActivity().finish();
			} else
				T.s(getActivity(), R.string.message_save_failed);

			break;

		case Token.DELETE:

			RxWidgetProvider.sendAppWidgetUpdateBroadcast(getActivity());
			getActivity().finish();

			break;
		}
	}

	@Override
	public void onPreExecute(int token) {

	}

	/**
	 * Checks name, then times, then medicines, and shows only the first missing field.
	 */
	private boolean validate() {
		boolean valid = false;

		if (V.isTextEmpty(etName))
			T.s(getActivity(),
					String.format(getString(R.string.message_field_missing),
							getString(R.string.name)));
		else if (_time == null || TextUtils.isEmpty(_time))
			T.s(getActivity(), R.string.reminder_times_required);
		else if (_medicines == null || TextUtils.isEmpty(_medicines))
			T.s(getActivity(),
					String.format(getString(R.string.message_field_missing),
							getString(R.string.medicines)));
		else
			valid = true;

		return valid;
	}

	/**
	 * Saving starts only when validation passes; the work is done by run(Token.SAVE).
	 */
	private void save() {
		if (validate()) {
			_save = new GenericProgressAsyncTask((ActivityBase) getActivity(),
					this, getString(R.string.message_saving),
					Token.SAVE);
			_save.execute((Void[]) null);
		}
	}

	private void delete() {
		_save = new GenericProgressAsyncTask((ActivityBase) getActivity(),
				this, getString(R.string.message_deleting),
				Token.DELETE);
		_save.execute((Void[]) null);
	}

	/**
	 * Clears the task's callback so that a task finishing later does not call this fragment.
	 */
	@Override
	public void onDestroy() {
		if (_save != null)
			_save.setRun(null);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {

		// Sends the current schedule to the time screen so it opens with these values; the result
		// comes back under TIME_REQUEST_ID.
		if (v.getId() == R.id.btnReminderDetails) {
			Intent intent = new Intent(getActivity(), ReminderTimeActivity.class);
			intent.putExtra("com.elrivo.rxreminder.ReminderTimeActivity.START_DATE",
					_startDate);
			intent.putExtra("com.elrivo.rxreminder.ReminderTimeActivity.END_DATE",
					_endDate);
			intent.putExtra("com.elrivo.rxreminder.ReminderTimeActivity.TIME", _time);
			intent.putExtra(
					"com.elrivo.rxreminder.ReminderTimeActivity.FREQUENCY",
					_frequency);
			intent.putExtra(
					"com.elrivo.rxreminder.ReminderTimeActivity.MULTIPLIER",
					_multiplier);
			startActivityForResult(intent, TIME_REQUEST_ID);
		} else if (v.getId() == R.id.btnAddMedication) {
			// Changes the id list to an array to preselect medicines. An empty or non-numeric part
			// is left as 0; "" gives the one-element array {0}.
			String[] ids = _medicines.split(",");
			long[] medicineIds = null;

			if (ids.length > 0) {
				medicineIds = new long[ids.length];

				for (int i = 0; i < ids.length; i++) {
					if (!TextUtils.isEmpty(ids[i])
							&& TextUtils.isDigitsOnly(ids[i])) {
						medicineIds[i] = Long.parseLong(ids[i]);
					}
				}
			}

			Intent intent = new Intent(getActivity(),
					MedicineSelectionActivity.class);

			if (medicineIds != null)
				intent.putExtra(
						"com.elrivo.rxreminder.MedicineSelectionActivity.MEDICINES",
						medicineIds);

			startActivityForResult(intent, MEDICINE_REQUEST_ID);
		} else if (v.getId() == R.id.btnMetrics) {
			// Builds the preselected metric ids the same way as the medicine ids above.
			String[] ids = _metrics.split(",");
			long[] metricIds = null;

			if (ids.length > 0) {
				metricIds = new long[ids.length];

				for (int i = 0; i < ids.length; i++) {
					if (!TextUtils.isEmpty(ids[i])
							&& TextUtils.isDigitsOnly(ids[i])) {
						metricIds[i] = Long.parseLong(ids[i]);
					}
				}
			}

			Intent intent = new Intent(getActivity(),
					MetricSelectionActivity.class);

			if (metricIds != null)
				intent.putExtra(
						"com.elrivo.rxreminder.MetricSelectionActivity.METRICS",
						metricIds);

			startActivityForResult(intent, METRIC_REQUEST_ID);
		}
	}

	private View.OnClickListener customizeDosageClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// A custom dosage is set per reminder time, so the dosage screen is blocked until at
			// least one time exists; a string of only commas and spaces counts as none.
			if ((_time.length() == 0) || _time.replace(",", "").trim().length() == 0) {
				T.s(getActivity(), R.string.reminder_times_not_specified);
				return;
			}

			// The tag set by the view binder gives the adapter position of this row's cursor.
			Integer position = (Integer) v.getTag();

			Cursor c = (Cursor) _medicationsAdapter.getItem(position);

			long id = c.getLong(c.getColumnIndex("_id"));
			String name = c.getString(c.getColumnIndex("name"));
			String unitName = c.getString(c
					.getColumnIndex(UNIT_NAME_COLUMN));
			double quantity = c.getDouble(c
					.getColumnIndex("how_much"));

			try {
				// Passes the medicine, the reminder times and any existing custom dosage JSON (""
				// if none); the result comes back under MEDICINE_DOSAGE_REQUEST_ID.
				Bundle extra = ReminderMedicineDosageActivity.getExtraBundle(
						id,
						name,
						unitName,
						quantity,
						_time,
						_customDosage.has(Long.toString(id)) ? _customDosage
								.getJSONObject(Long.toString(id)).toString()
								: "");

				Intent intent = new Intent(getActivity(),
						ReminderMedicineDosageActivity.class);

				intent.putExtras(extra);
				startActivityForResult(intent, MEDICINE_DOSAGE_REQUEST_ID);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
}
