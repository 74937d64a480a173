/*
 * Shows one day's medicine reminder instances and doctor appointments in a single list, lets the
 * user tick pending reminders and mark them taken or missed, and keeps the list current.
 * onCreateView wires the day navigation buttons, registers content observers and starts the list
 * loader. onCreateLoader builds a raw SQL UNION query for the day in _currentDate and the current
 * filter, and onLoadFinished swaps the cursor into an adapter whose ViewBinder draws the status
 * icons, checkbox and metrics button. Ticking a checkbox records its row position in
 * _selectedItems and opens an action mode, whose items hand a token to a GenericProgressAsyncTask;
 * run then batch-updates the selected rows and, for saves, lowers medicine stock, and
 * onRunCompleted reschedules alarms and refreshes the widget. Data changes, date and filter
 * changes and a time-format preference change each restart the same loader.
 */
package com.elrivo.rxreminder;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.elrivo.commons.ActivityBase;
import com.elrivo.commons.FragmentBase;
import com.elrivo.commons.GenericAsyncTaskRun;
import com.elrivo.commons.GenericProgressAsyncTask;
import com.elrivo.commons.utility.T;
import com.elrivo.commons.utility.U;
import com.elrivo.rxreminder.alarm.ScheduleAlarm;
import com.elrivo.rxreminder.appointment.AppointmentDialogFragment;
import com.elrivo.rxreminder.appointment.AppointmentsActivity;
import com.elrivo.rxreminder.commons.Preferences;
import com.elrivo.rxreminder.commons.Token;
import com.elrivo.rxreminder.contentprovider.ContentObserverListener;
import com.elrivo.rxreminder.contentprovider.ContentProviderObserver;
import com.elrivo.rxreminder.contentprovider.Table;
import com.elrivo.rxreminder.widget.RxWidgetProvider;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback for the list loader, the content observer, the action mode, the async task
 * and the filter control, and every one of these paths ends in restarting REMINDERS_LOADER_ID or
 * changing the selection it shows.
 */
public class ReminderInstancesFragment extends FragmentBase implements
		LoaderManager.LoaderCallbacks<Cursor>, ContentObserverListener, ActionMode.Callback,
		GenericAsyncTaskRun, FilterCallback {

	/**
	 * Format string for the action mode title, filled with the selected count; it is read in
	 * onCreateView because getString needs an attached activity.
	 */
	private String _selectedString;

	/**
	 * One saved row's comma-separated medicine ids, custom dosage JSON and scheduled time,
	 * gathered before the batch so stock is lowered only after the status batch succeeds.
	 */
	public static class MedicineDosageHolder {
		public String Medicine;
		public String Dosage;
		/**
		 * Hour times 100 plus minute, e.g. 08:30 gives 830; its decimal string is the key looked
		 * up in the custom dosage JSON.
		 */
		public int Time;
	}

	/**
	 * Separate id from the list loader so the stock check never replaces the reminder list's
	 * loader.
	 */
	private static final int MEDICINES_LOADER_ID = 2;

	private static final int REMINDERS_LOADER_ID = 1;

	private static final String CLASS_NAME = ReminderInstancesFragment.class
			.getName();

	/**
	 * Alias for the patient's name, so it does not clash with the "name" column that the reminder
	 * and appointment queries also return.
	 */
	private static final String PATIENT_NAME = "PATIENT_NAME";

	private ListView lvInstances;

	private Button btnPrevious;

	private Button btnDate;

	private Button btnNext;

	/**
	 * Midnight of the shown day; onCreateLoader turns it into the half-open range from this
	 * midnight to the next.
	 */
	private Calendar _currentDate;

	private GenericProgressAsyncTask _task;

	private Preferences _p;

	/**
	 * Set once a low-stock toast has been shown, after which checkMedicineQuantity does nothing
	 * for the life of this fragment.
	 */
	private boolean _refillNotified;

	private SimpleCursorAdapter _adapter;

	private ContentProviderObserver _contentObserver;

	private Handler _handler;

	/**
	 * Keys are adapter row positions with value true; they are only meaningful against the cursor
	 * that was shown when they were ticked.
	 */
	private SparseBooleanArray _selectedItems;

	private ActionMode _actionMode;

	/**
	 * 1 limits reminders to the default status, 3 to missed ones and drops appointments, and any
	 * other value adds no status condition.
	 */
	private int _filter;

	/**
	 * Day and filter of the last cursor delivered, compared in onLoadFinished to decide whether
	 * the selection still applies.
	 */
	private long _loadedDate;

	private int _loadedFilter;

	/**
	 * The Handler binds to the looper of the thread that constructs the fragment, and the content
	 * observer uses it to deliver change callbacks there.
	 */
	public ReminderInstancesFragment() {
		_filter = 1;
		_handler = new Handler();
		_selectedItems = new SparseBooleanArray();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		_selectedString= getString(R.string.selected);
		View v = inflater.inflate(R.layout.reminder_instances_fragment_screen,
				container, false);
		_p = new Preferences(getActivity());
		// Registered here and unregistered in onDestroy, so it lives as long as the fragment.
		_p.registerOnSharedPreferenceChangeListener(_listener);

		// The saved filter overrides the constructor's default of 1.
		_filter = _p.getInt("FILTER_SELECTED", 1);

		// Initialize the list view.
		lvInstances = (ListView) v.findViewById(R.id.lvInstances);
		lvInstances.setEmptyView(v.findViewById(android.R.id.empty));
		lvInstances.setFastScrollEnabled(true);

		_currentDate = Calendar.getInstance();
		// Zeroing the time fields makes _currentDate the start of the day, which onCreateLoader
		// uses as the inclusive lower bound.
		_currentDate.set(Calendar.HOUR_OF_DAY, 0);		
		_currentDate.set(Calendar.MINUTE, 0);
		_currentDate.set(Calendar.SECOND, 0);
		_currentDate.set(Calendar.MILLISECOND, 0);
		btnDate = (Button) v.findViewById(R.id.btnDate);
		btnNext = (Button) v.findViewById(R.id.btnNext);
		btnPrevious = (Button) v.findViewById(R.id.btnPrevious);

		lvInstances.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter's item is its cursor moved to this row, so the columns read here
				// belong to the tapped row.
				Cursor cursor = (Cursor) lvInstances.getItemAtPosition(position);
				int type = cursor.getInt(cursor.getColumnIndex("TYPE"));

				// TYPE is the literal column added by each half of the UNION: 1 for reminder
				// instances, 2 for appointments.
				if (type == 1) {
					ReminderInstanceDialogFragment ft = ReminderInstanceDialogFragment
							.newInstance(
									cursor.getLong(cursor
											.getColumnIndex("date")),
									cursor.getString(cursor
											.getColumnIndex("patient_id")),
									cursor.getString(cursor
											.getColumnIndex("name")),
									cursor.getString(cursor
											.getColumnIndex("reminder_id")),
									cursor.getString(cursor
											.getColumnIndex("custom_dosage")),
									true);
					showDialog(ft, "Dialog");
				} else {
					AppointmentDialogFragment ft = AppointmentDialogFragment
							.newInstance(
									cursor.getLong(cursor
											.getColumnIndex("_id")),
									true);
					// For appointment rows _id is the appointment's own id.
					showDialog(ft, "dialog");
				}
			}
		});

		lvInstances.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				Cursor cursor = (Cursor) lvInstances.getItemAtPosition(position);
				int type = cursor.getInt(cursor.getColumnIndex("TYPE"));

				// A long press opens the full management screen in delete mode instead of
				// selecting here; returning true consumes the press so no click follows.
				if (type == 1) {
					Log.i(CLASS_NAME,
							"Launching RemindersACtivity in delete action mode.");
					RemindersActivity.launchActivity(getActivity(), true);
				} else if (type == 2) {
					Log.i(CLASS_NAME,
							"Launching AppointmentsActivity in delete action mode.");
					AppointmentsActivity.launchActivity(getActivity(), true);
				}
				return true;
			}
		});

		btnDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				DatePickerDialog dialog = new DatePickerDialog(
						getActivity(),
						new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								// Only year, month and day change; the time stays at midnight from
								// onCreateView, so the loaded range is still a whole day.
								_currentDate.set(Calendar.YEAR, year);
								_currentDate.set(Calendar.MONTH, monthOfYear);
								_currentDate.set(Calendar.DAY_OF_MONTH,
										dayOfMonth);
								btnDate.setText(U.getFormattedDate(view));
								// A restart rather than init makes onCreateLoader run again with
								// the new date.
								getLoaderManager().restartLoader(
										REMINDERS_LOADER_ID, null,
										ReminderInstancesFragment.this);
							}
						}, _currentDate.get(Calendar.YEAR),
						_currentDate.get(Calendar.MONTH),
						_currentDate.get(Calendar.DAY_OF_MONTH));

				// Neutral button that jumps back to today's date without closing through the
				// picker's own callback.
				dialog.setButton3(getString(R.string.today),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Calendar cal = Calendar.getInstance();
								_currentDate.set(Calendar.YEAR,
										cal.get(Calendar.YEAR));
								_currentDate.set(Calendar.MONTH,
										cal.get(Calendar.MONTH));
								_currentDate.set(Calendar.DAY_OF_MONTH,
										cal.get(Calendar.DAY_OF_MONTH));
								btnDate.setText(U
										.getFormattedDate(_currentDate));
								getLoaderManager().restartLoader(
										REMINDERS_LOADER_ID, null,
										ReminderInstancesFragment.this);
							}
						});

				dialog.show();
			}
		});

		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Calendar.add rolls over months and years, e.g. 31 January plus one day becomes 1
				// February.
				_currentDate.add(Calendar.DAY_OF_MONTH, 1);
				btnDate.setText(U.getFormattedDate(_currentDate));
				getLoaderManager().restartLoader(REMINDERS_LOADER_ID, null,
						ReminderInstancesFragment.this);
			}
		});
		btnPrevious.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				_currentDate.add(Calendar.DAY_OF_MONTH, -1);
				btnDate.setText(U.getFormattedDate(_currentDate));
				getLoaderManager().restartLoader(REMINDERS_LOADER_ID, null,
						ReminderInstancesFragment.this);
			}
		});

		btnDate.setText(U.getFormattedDate(_currentDate));
		Log.i(CLASS_NAME,
				"Register content provider observer to observe changes to patient, appointment and doctor details.");
		// One observer watches all three URIs with descendants included, so a change to any
		// patient, appointment or doctor row calls dataChangeNotification.
		_contentObserver = new ContentProviderObserver(_handler, this);
		getActivity()
				.getContentResolver()
				.registerContentObserver(Table.Patient.CONTENT_URI, true,
						_contentObserver);
		getActivity()
				.getContentResolver()
				.registerContentObserver(Table.Appointment.CONTENT_URI, true,
						_contentObserver);
		getActivity()
				.getContentResolver()
				.registerContentObserver(Table.Doctor.CONTENT_URI, true,
						_contentObserver);

		loadReminderInstances();

		return v;
	}

	/**
	 * Looks for non-deleted medicines below their minimum level; on the first result with any row
	 * it shows a toast, sets _refillNotified and destroys the loader, and with no rows the loader
	 * is kept and a later call restarts it.
	 */
	private void checkMedicineQuantity() {
		if (!_refillNotified) {
			getLoaderManager().restartLoader(MEDICINES_LOADER_ID, null,
					new LoaderManager.LoaderCallbacks<Cursor>() {

						@Override
						public Loader<Cursor> onCreateLoader(int loaderId,
								Bundle loaderArgs) {
							// The selection reads "current_quantity < minimum_level AND deleted =
							// 0", and only ids are fetched because only the row count matters.
							return new CursorLoader(
									getActivity(), Table.Medicine.CONTENT_URI,
									new String[] { "_id" },
									String.format(
											"%s < %s AND %s = 0",
											"current_quantity",
											"minimum_level",
											"deleted"), null, null);
						}

						@Override
						public void onLoadFinished(
								Loader<Cursor> loaderArg, Cursor data) {
							// Zero rows means every medicine is at or above its minimum level, so
							// nothing is shown.
							if (data.getCount() > 0) {
								T.l(getActivity(),
										R.string.medicines_refill_notification);
								_refillNotified = true;
								getLoaderManager().destroyLoader(
										MEDICINES_LOADER_ID);
							}
						}

						@Override
						public void onLoaderReset(Loader<Cursor> loaderArg) {
						}
					});
		}
	}

	/**
	 * The adapter starts with no cursor; onLoadFinished swaps one in. For the icons, checkbox and
	 * button, the ViewBinder ignores the column it is given and reads the columns it needs by
	 * name, so those "from" entries only pair a view with a binding call.
	 */
	private void loadReminderInstances() {
		Log.i(CLASS_NAME, "Starting loader to load reminders.");
		String[] from = new String[] { "name", "alarm_date", "date", "done",
				"date", "date", "done" };

		_adapter = new SimpleCursorAdapter(getActivity(),
				R.layout.reminder_instance_list_item, null, from, new int[] {
						android.R.id.text1, android.R.id.text2, R.id.chkDone,
						R.id.imgSnoozed, R.id.btnMetrics, R.id.imgMissed }, 0);

		_adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Cursor cursor,
					int columnIndex) {
				// Appointments never show this icon. A reminder shows snoozed when its alarm was
				// pushed past its scheduled time and is still ahead, and overdue when the
				// scheduled time has passed while the status is still default; e.g. date 08:00 and
				// alarm 08:10 show snoozed at 08:05 and overdue at 08:15.
				if (view.getId() == R.id.imgSnoozed) {
					if (cursor.getInt(cursor.getColumnIndex("TYPE")) == 2) {
						view.setVisibility(View.GONE);
					} else {
						long date = cursor.getLong(cursor
								.getColumnIndex("date"));
						long alarmDate = cursor
								.getLong(cursor
										.getColumnIndex("alarm_date"));
						long current = Calendar.getInstance()
								.getTimeInMillis();
						int done = cursor.getInt(cursor
								.getColumnIndex("done"));
						if (date < alarmDate && alarmDate > current) {
							view.setVisibility(View.VISIBLE);
							((ImageView) view)
									.setImageResource(R.drawable.snoozed);
						} else if (date < current
								&& done == Table.ReminderInstance.STATUS_DEFAULT) {
							view.setVisibility(View.VISIBLE);
							((ImageView) view)
									.setImageResource(R.drawable.overdue);
						} else {
							view.setVisibility(View.GONE);
						}

					}
					return true;

				} else if (view.getId() == R.id.imgMissed) {
					int done = cursor.getInt(cursor
							.getColumnIndex("done"));
					// Missed rows show this icon in place of the checkbox, which the checkbox
					// branch hides for them.
					if (done == Table.ReminderInstance.STATUS_MISSED) {
						view.setVisibility(View.VISIBLE);
					} else {
						view.setVisibility(View.GONE);
					}
					return true;

				} else if (cursor.getColumnIndex("alarm_date") == columnIndex) {
					((TextView) view).setText(String.format(
							"%s,  %s",
							U.getFormattedTime(cursor.getLong(columnIndex),
									_p.getBoolean("TIME_FORMAT")),
							cursor.getString(cursor
									.getColumnIndex(PATIENT_NAME))));
					return true;
				} else if (view instanceof CheckBox) {
					CheckBox chkDone = (CheckBox) view;
					view.setTag(cursor.getPosition());
					int type = cursor.getInt(cursor.getColumnIndex("TYPE"));

					chkDone.setVisibility(type == 1 ? View.VISIBLE
							: View.GONE);

					if (type != 1)
						return true;

					int done = cursor.getInt(cursor
							.getColumnIndex("done"));

					// The listener is cleared first so that setting the check state on a reused
					// view does not fire and change the selection.
					chkDone.setOnCheckedChangeListener(null);

					// A row shows as checked if it is selected or already taken or missed; rows
					// that are not default can no longer be toggled.
					if (_selectedItems.get(cursor.getPosition())
							|| done != Table.ReminderInstance.STATUS_DEFAULT) {
						chkDone.setChecked(true);
					} else {
						chkDone.setChecked(false);
					}

					if (done != Table.ReminderInstance.STATUS_DEFAULT) {
						chkDone.setClickable(false);
						if (done == Table.ReminderInstance.STATUS_MISSED) {
							chkDone.setVisibility(View.GONE);
						} else {
							chkDone.setVisibility(View.VISIBLE);
						}
					} else {
						chkDone.setClickable(true);
						chkDone.setOnCheckedChangeListener(detailButtonClicked);

					}
					return true;
				} else if (view instanceof Button) {
					// There is only one button in this view.
					Button btnMetrics = (Button) view;
					// The tag carries the instance id that _metricsClicked opens.
					view.setTag(cursor.getLong(cursor
							.getColumnIndex("_id")));

					int type = cursor.getInt(cursor.getColumnIndex("TYPE"));
					String metrics = cursor
							.getString(cursor
									.getColumnIndex("metrics"));
					btnMetrics
							.setVisibility(type == 1 ? View.VISIBLE
									: View.GONE);
					btnMetrics.setOnClickListener(null);
					if (type != 1)
						return true;

					int done = cursor.getInt(cursor
							.getColumnIndex("done"));
					btnMetrics.setOnClickListener(_metricsClicked);

					// The metrics button appears only when the reminder has metrics text and is
					// either selected or already taken.
					if ("".compareTo(metrics.trim()) != 0
							&& (_selectedItems.get(cursor.getPosition()) || done == Table.ReminderInstance.STATUS_TAKEN)) {
						btnMetrics.setVisibility(View.VISIBLE);
					} else {
						btnMetrics.setVisibility(View.GONE);
					}

					return true;
				}
				// Returning false lets the adapter bind the text itself, which is how text1 gets
				// the name.
				return false;
			}
		});

		lvInstances.setAdapter(_adapter);
		// initLoader on a fresh manager, otherwise a restart so the new adapter gets a query built
		// from the current date and filter.
		if (getLoaderManager().getLoader(REMINDERS_LOADER_ID) == null) {
			getLoaderManager().initLoader(REMINDERS_LOADER_ID, null, this);
		} else {
			getLoaderManager().restartLoader(REMINDERS_LOADER_ID, null, this);
		}
	}

	/**
	 * The end bound is found by adding a day to a copy, so on a daylight-saving change the range
	 * still ends at the next midnight rather than exactly 24 hours later.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		long startDate = _currentDate.getTimeInMillis();
		Calendar temp = Calendar.getInstance();
		temp.setTimeInMillis(_currentDate.getTimeInMillis());
		temp.add(Calendar.DAY_OF_MONTH, 1);
		long endDate = temp.getTimeInMillis();

		String filter = "";
		// This clause is added only to the reminder query; appointments are never filtered by
		// status.
		if (_filter == 1) {
			filter = String.format(" AND %s=%s", "done",
					Integer.toString(Table.ReminderInstance.STATUS_DEFAULT));
		} else if (_filter == 3) {
			filter = String.format(" AND %s=%s", "done",
					Integer.toString(Table.ReminderInstance.STATUS_MISSED));
		}

		// Joins reminder_instance a to reminder b and patient c, and keeps rows whose alarm_date
		// falls in the day, so a reminder snoozed into this day is listed. Its twelve columns in
		// this order must match the appointment query's for the UNION.
		String reminderInstanceQuery = String
				.format("SELECT a.%s AS %s, b.%s AS %s,b.%s AS %s, a.%s AS %s, a.%s AS %s,a.%s AS %s, c.%s AS %s, b.%s AS %s, b.%s AS %s, a.%s as %s, b.%s as %s, '1' as 'TYPE'"
						+ " FROM %s AS a, %s As b, %s AS c"
						+ " WHERE a.%s = b.%s AND b.%s = c.%s AND a.%s >= %s AND a.%s < %s %s",

						"_id", "_id",
						"custom_dosage",
						"custom_dosage",
						"metrics", "metrics",
						"reminder_id",
						"reminder_id", "date",
						"date", "alarm_date",
						"alarm_date", "name",
						PATIENT_NAME, "name", "name",
						"patient_id", "patient_id",
						"done", "done",
						"medicines", "medicines",
						"reminder_instance", "reminder",
						"patient", "reminder_id",
						"_id", "patient_id",
						"_id", "alarm_date",
						Long.toString(startDate), "alarm_date",
						Long.toString(endDate), filter);

		// Pending appointments are only shown from the current time onwards.
		if (_filter == 1) {
			// Pending appointments are not filtered by status, so on today the lower bound moves
			// to now; e.g. at 14:00 a 10:00 appointment is hidden, while for a future day
			// startDate is already later and stays the same. The reminder query was built before
			// this change.
			if (startDate < Calendar.getInstance().getTimeInMillis()) {
				startDate = Calendar.getInstance().getTimeInMillis();
			}
		}

		String appointmentQuery = "";

		if (_filter != 3) {
			// Fills the reminder-only columns with '' and maps date_time to both date and
			// alarm_date and attended to done, giving the same twelve columns as the reminder
			// query.
			appointmentQuery = String
					.format("SELECT a.%s AS %s, '' AS %s,'' AS %s, '' AS %s, a.%s AS %s,a.%s AS %s, c.%s AS %s, b.%s AS %s, "
							+ " '' AS %s, a.%s as %s, '' as %s, '2' as 'TYPE'"
							+ " FROM %s AS a, %s AS b, %s AS c WHERE c.%s=a.%s AND a.%s=b.%s AND a.%s >= %s AND a.%s < %s",

							"_id", "_id",
							"custom_dosage",
							"metrics",
							"reminder_id",
							"date_time",
							"date", "date_time",
							"alarm_date", "name",
							PATIENT_NAME, "name", "name",
							"patient_id", "attended",
							"done",
							"medicines",
							"appointment", "doctor",
							"patient", "_id",
							"patient_id",
							"doctor_id", "_id",
							"date_time",
							Long.toString(startDate),
							"date_time",
							Long.toString(endDate));

			// The combined rows are sorted by scheduled date, so reminders and appointments
			// interleave by time.
			reminderInstanceQuery = String
					.format("SELECT * FROM (%s UNION %s) ORDER BY %s",
							reminderInstanceQuery, appointmentQuery,
							"date");
		}

		
		// The whole SQL statement is passed as the selection argument of the raw-query URI.
		return new CursorLoader(getActivity(),
				Table.PATH_RAW_QUERY_URI, null, reminderInstanceQuery, null,
				null);
	}

	/**
	 * Keeps _selectedItems in step with the checkbox at the tagged position, toggles the metrics
	 * button in the same row through the parent view, and starts or ends the action mode; e.g.
	 * with two rows ticked the title is _selectedString filled with "2".
	 */
	private CompoundButton.OnCheckedChangeListener detailButtonClicked = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (buttonView.getTag() != null) {
				Button btnMetrics = null;

				if (buttonView.getParent() instanceof View) {
					btnMetrics = (Button) ((View) buttonView.getParent())
							.findViewById(R.id.btnMetrics);
				}
				Integer position = (Integer) buttonView.getTag();

				boolean hasMetrics = false;
				// Checks the position against the current count, since the adapter's cursor can
				// change after the tag was set.
				if (_adapter.getCount() > position) {
					Cursor cursor = (Cursor) _adapter.getItem(position);

					String metrics = cursor.getString(cursor
							.getColumnIndex("metrics"));

					hasMetrics = !(metrics == null || metrics.trim().length() == 0);
				}
				if (isChecked) {
					_selectedItems.append(position, true);
				} else {
					_selectedItems.delete(position);
				}
				if (isChecked && hasMetrics) {
					if (btnMetrics != null) {
						btnMetrics.setVisibility(View.VISIBLE);
					}
				} else {
					if (btnMetrics != null) {
						btnMetrics.setVisibility(View.GONE);
					}
				}

				if (_selectedItems.size() > 0 && _actionMode == null) {
					startActionMode();
				} else if (_actionMode != null
						&& _selectedItems.size() == 0) {
					// Finishing calls onDestroyActionMode, which clears the selection and sets
					// _actionMode to null, so the title update below is skipped.
					_actionMode.finish();
				}
				if (_actionMode != null) {
					long selected = _selectedItems.size();
					if (0 == selected) {
						_actionMode.setTitle("");
					} else {
						_actionMode.setTitle(String.format(
								_selectedString,
								Long.toString(selected)));
					}
				}
			}
		}
	};

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The selection is keyed by row positions of the shown day's and filter's list, so a list
		// of another day or filter ends it; a reload of the same list, as after saving metric
		// values, keeps it.
		long date = _currentDate.getTimeInMillis();
		if (_actionMode != null && (date != _loadedDate || _filter != _loadedFilter)) {
			_actionMode.finish();
		}
		_loadedDate = date;
		_loadedFilter = _filter;
		_adapter.swapCursor(data);
		// Each load rechecks stock until a refill toast has been shown once.
		checkMedicineQuantity();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		_adapter.swapCursor(null);
	}

	@Override
	public void dataChangeNotification() {
		Log.i(CLASS_NAME, "Received content changed notification.");
		// The observer can fire while the fragment is detached, when getLoaderManager and
		// getActivity are not usable.
		if (!isAdded()) {
			Log.i(CLASS_NAME, "Fragment not attached to an activity.");
			return;
		}

		getLoaderManager().restartLoader(REMINDERS_LOADER_ID, null, this);
		// The widget shows the same data, so it is told to update with every content change.
		RxWidgetProvider.sendAppWidgetUpdateBroadcast(getActivity());
	}

	@Override
	public void onDestroy() {
		Log.i(CLASS_NAME,
				"Unregister content provider observer.");
		// A fragment removed by a transaction is no longer added but still has its activity here.
		if (getActivity() != null) {
			// One unregister covers all three URIs, since the same observer was registered for
			// each.
			getActivity().getContentResolver().unregisterContentObserver(
					_contentObserver);
		} else {
			Log.i(CLASS_NAME,
					"Not attached to an activity to unregister patient details.");
		}
		_p.unregisterOnSharedPreferenceChangeListener(_listener);
		super.onDestroy();
	}

	private View.OnClickListener _metricsClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Only a Long tag set by the binder opens the metrics screen.
			Object o = v.getTag();
			if (o instanceof Long) {
				ReminderInstanceMetricActivity.launchActivity(getActivity(),
						(Long) o);
			}
		}
	};

	private void startActionMode() {
		// This fragment is the callback, so the menu and item clicks below belong to this action
		// mode.
		_actionMode = getSherlockActivity().startActionMode(this);
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(R.menu.reminder_instances_action_mode,
				menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false tells the action mode that the menu was not changed.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_dialog_save: {
			// The fragment and Token.SAVE are handed to the task, and that token selects the save
			// branch in run.
			_task = new GenericProgressAsyncTask(
					(ActivityBase) getActivity(), this, getString(R.string.message_saving),
					Token.SAVE);
			_task.execute((Void[]) null);
			return true;
		}

		case R.id.menu_dialog_missed: {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// Here the negative button carries the "yes" label and runs the missed update, while
			// the positive "no" button just closes the dialog.
			builder.setMessage(R.string.mark_missed_confirm)
					.setPositiveButton(R.string.alert_no, null)
					.setNegativeButton(
							R.string.alert_yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									_task = new GenericProgressAsyncTask(
											(ActivityBase) getActivity(), ReminderInstancesFragment.this, getString(R.string.message_saving),
											Token.MISSED);
									_task.execute((Void[]) null);

								}
							});
			builder.show();
			return true;
		}
		}

		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Clearing the selection and notifying the adapter rebinds every row, so checkboxes and
		// metrics buttons drop back to their stored status.
		_actionMode = null;
		_selectedItems.clear();
		_adapter.notifyDataSetChanged();
	}

	@Override
	public void run(int token) {

		// With nothing selected no update is made, and the selection stays empty.
		if (_selectedItems.size() == 0)
			return;
		ContentResolver contentResolver;
		ContentProviderOperation.Builder operation;
		ArrayList<ContentProviderOperation> updateInstanceOperations;
		switch (token) {
		case Token.SAVE:
			Uri instanceUri;
			contentResolver = getActivity().getContentResolver();
			Cursor cursor;
			long id;
			Calendar cal = Calendar.getInstance();

			updateInstanceOperations = new ArrayList<ContentProviderOperation>(
					_selectedItems.size());

			// Collected in row order so quantities can be lowered after the status batch has been
			// applied.
			ArrayList<MedicineDosageHolder> medicinesEachRow = new ArrayList<MedicineDosageHolder>();

			for (int i = 0; i < _selectedItems.size(); i++) {
				// Marks every selected row as taken in one batch, reading each row through the
				// adapter at its stored position.
				if (_selectedItems.get(_selectedItems.keyAt(i))) {
					cursor = (Cursor) _adapter.getItem(_selectedItems.keyAt(i));
					id = cursor.getLong(cursor
							.getColumnIndex("_id"));

					MedicineDosageHolder holder = new MedicineDosageHolder();
					long time = cursor
							.getLong(cursor
									.getColumnIndex("date"));
					cal.setTimeInMillis(time);

					String customDosage = cursor
							.getString(cursor
									.getColumnIndex("custom_dosage"));
					String medicines = cursor.getString(cursor
							.getColumnIndex("medicines"));

					// e.g. a date of 08:30 gives 8 * 100 + 30 = 830.
					holder.Time = cal.get(Calendar.HOUR_OF_DAY) * 100
							+ cal.get(Calendar.MINUTE);
					holder.Dosage = customDosage;
					holder.Medicine = medicines;
					medicinesEachRow.add(holder);

					instanceUri = Uri.withAppendedPath(
							Table.ReminderInstance.CONTENT_URI,
							Long.toString(id));
					operation = ContentProviderOperation
							.newUpdate(instanceUri);
					operation
							.withValues(Table.ReminderInstance
									.createValues(Table.ReminderInstance.STATUS_TAKEN));
					updateInstanceOperations.add(operation.build());
				}
			}
			try {
				// If the batch throws, run returns with the selection intact, which onRunCompleted
				// reports as a failed save.
				contentResolver.applyBatch(
						Table.ReminderInstance.CONTENT_URI.getAuthority(),
						updateInstanceOperations);

				// Update medicine quantities.

				for (int i = 0; i < medicinesEachRow.size(); i++) {
					MedicineDosageHolder holder = medicinesEachRow.get(i);
					String[] medicines = holder.Medicine.split(",");

					for (String medicine : medicines) {
						// The default amount is the column name itself, so the SQL below subtracts
						// the medicine's how_much; a custom dosage for this medicine id and time
						// replaces it with a number. e.g. {"5":{"830":0.5}} with medicines "5,7"
						// at 08:30 lowers medicine 5 by 0.5 and medicine 7 by its how_much.
						String quantity = "how_much";
						try {
							JSONObject customDosage = new JSONObject(
									holder.Dosage);

							if (customDosage.has(medicine)) {
								customDosage = customDosage
										.getJSONObject(medicine);
								
								String sTime= Integer.toString(holder.Time);
								if (customDosage.has(sTime)) {
									quantity = Double.toString(customDosage
											.getDouble(sTime));
								}
							}
						} catch (JSONException e) {
							// A dosage that is not valid JSON leaves the default how_much amount
							// in place.
							e.printStackTrace();
						}
						long medicineId;
						try {
							medicineId = Long.parseLong(medicine.trim());
						} catch (NumberFormatException e) {
							e.printStackTrace();
							// Ids that are not numbers are skipped, and the other medicines in the
							// row are still updated.
							continue;
						}
						// The CASE stops the quantity at zero, e.g. 3 left and a dose of 5 gives 0
						// instead of -2; the update runs through a query call on the writable raw
						// URI, and its cursor is closed straight away.
						cursor = contentResolver.query(
								Table.PATH_RAW_QUERY_WRITABLE_URI,
								null,
								String.format(
										"UPDATE %s SET %s = (CASE WHEN (%s - %s) >= 0 THEN (%s - %s) ELSE 0 END) WHERE %s = %s",
										"medicine",
										"current_quantity",
										"current_quantity", quantity,
										"current_quantity", quantity,
										"_id", Long.toString(medicineId)), null, null);
						cursor.close();
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				return;
			} catch (OperationApplicationException e) {
				e.printStackTrace();
				return;
			}
			// Emptying the selection is what makes onRunCompleted reschedule alarms, recheck stock
			// and update the widget; a failed batch returns above and keeps it.
			_selectedItems.clear();
			break;

		case Token.MISSED:
			// Marks every selected row as missed in one batch, with no change to stock.
			contentResolver = getActivity().getContentResolver();
			updateInstanceOperations = new ArrayList<ContentProviderOperation>(
					_selectedItems.size());

			for (int i = 0; i < _selectedItems.size(); i++) {
				if (_selectedItems.get(_selectedItems.keyAt(i))) {
					cursor = (Cursor) _adapter.getItem(_selectedItems
							.keyAt(i));
					id = cursor.getLong(cursor
							.getColumnIndex("_id"));

					instanceUri = Uri.withAppendedPath(
							Table.ReminderInstance.CONTENT_URI,
							Long.toString(id));
					operation = ContentProviderOperation
							.newUpdate(instanceUri);
					operation
							.withValues(Table.ReminderInstance
									.createValues(Table.ReminderInstance.STATUS_MISSED));
					updateInstanceOperations.add(operation.build());
				}
			}
			try {
				contentResolver.applyBatch(
						Table.ReminderInstance.CONTENT_URI.getAuthority(),
						updateInstanceOperations);
			} catch (RemoteException e) {
				e.printStackTrace();
				return;
			} catch (OperationApplicationException e) {
				e.printStackTrace();
				return;
			}
			_selectedItems.clear();
		}
	}

	@Override
	public void onRunCompleted(int token) {
		// The follow-up runs only when run() left no selection; a selection left means it failed.
		if (_selectedItems.size() == 0) {
			// Runs after a status change so the next alarm is scheduled from the updated
			// instances.
			ScheduleAlarm.scheduleNextAlarm(getActivity()
					.getApplicationContext());
			checkMedicineQuantity();
			RxWidgetProvider.sendAppWidgetUpdateBroadcast(getActivity());
		} else {
			T.s(getActivity(), R.string.message_save_failed);
		}

		if (_actionMode != null) {
			// The action mode is finished in both cases, which clears the selection and rebinds
			// the list.
			_actionMode.finish();
		}
	}

	@Override
	public void onPreExecute(int token) {
	}

	@Override
	public void filter(int type) {

		// Picking the filter already shown does nothing and skips a reload; the new value is not
		// saved to preferences here.
		if (type == _filter) {
			return;
		}
		_filter = type;

		getLoaderManager().restartLoader(REMINDERS_LOADER_ID, null,
				ReminderInstancesFragment.this);
	}

	private SharedPreferences.OnSharedPreferenceChangeListener _listener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) {
			// Only TIME_FORMAT triggers a reload, so rows are rebound with the new time format.
			if (key.compareTo("TIME_FORMAT") == 0) {
				getLoaderManager().restartLoader(REMINDERS_LOADER_ID, null,
						ReminderInstancesFragment.this);
			}
		}

	};
}
