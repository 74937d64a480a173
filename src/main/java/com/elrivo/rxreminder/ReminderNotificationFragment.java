/*
 * Shows the reminder instances whose ids the opening activity passes in, lets the user tick rows,
 * and marks the ticked rows taken, snoozed or missed. onCreateView reads the ids and the source
 * from the activity intent. startLoaders then builds a raw-SQL loader limited to those ids, and an
 * adapter whose binder draws each row. Checkbox changes record list positions in _selectedItems.
 * Each action button starts a GenericProgressAsyncTask with this fragment and a Token: run does
 * the database writes, and onRunCompleted reloads the list or finishes. _ids is shared state: run
 * replaces each handled id with -1, and the screen closes once none remain.
 */
package com.elrivo.rxreminder;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrivo.commons.ActivityBase;
import com.elrivo.commons.FragmentBase;
import com.elrivo.commons.GenericAsyncTaskRun;
import com.elrivo.commons.GenericProgressAsyncTask;
import com.elrivo.commons.utility.U;
import com.elrivo.rxreminder.ReminderInstancesFragment.MedicineDosageHolder;
import com.elrivo.rxreminder.alarm.ScheduleAlarm;
import com.elrivo.rxreminder.commons.Preferences;
import com.elrivo.rxreminder.commons.Token;
import com.elrivo.rxreminder.contentprovider.Table;
import com.elrivo.rxreminder.contentprovider.Table.ReminderInstance;
import com.elrivo.rxreminder.widget.RxWidgetProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ReminderNotificationFragment extends FragmentBase implements
		LoaderManager.LoaderCallbacks<Cursor>, GenericAsyncTaskRun, View.OnClickListener {
	private static final String CLASS_NAME = ReminderNotificationActivity.class
			.getName();
	private static final int REMINDERS_LOADER_ID = 1;
	private static final String PATIENT_NAME = "PATIENT_NAME";
	private SimpleCursorAdapter _adapter;
	/**
	 * The snooze step in milliseconds (600000 ms is ten minutes), used when the SNOOZE_TIME_OUT
	 * preference has no value.
	 */
	public static final int DEFAULT_SNOOZE_TIMEOUT = 600000;
	private GenericProgressAsyncTask _task;
	private Preferences _preferences;
	private ListView lvInstances;
	// Comma separated ids of the reminder instances shown in the list
	private String _ids = "";
	/**
	 * Tells which entry point opened the screen; SOURCE_WIDGET makes the list view-only by hiding
	 * the action buttons here and the checkboxes in the binder.
	 */
	private int _source;

	/**
	 * Keys are list positions of checked rows, not instance ids, so they are only meaningful for
	 * the current cursor; they are cleared after each write and before a reload.
	 */
	private SparseBooleanArray _selectedItems = new SparseBooleanArray();

	/**
	 * Stores the ids in the fragment arguments under the same key that onCreateView reads from the
	 * hosting activity's intent extras.
	 */
	public static ReminderNotificationFragment newInstance(long[] ids) {
		Bundle args = new Bundle();
		args.putLongArray(
				"com.elrivo.rxreminder.ReminderNotificationActivity.IDS", ids);
		ReminderNotificationFragment notificationFragment = new ReminderNotificationFragment();
		notificationFragment.setArguments(args);
		return notificationFragment;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.reminder_notification_fragment_screen, container, false);
		
		_preferences = new Preferences(getActivity());

		lvInstances = (ListView) v.findViewById(R.id.lvListView);
		_source = getActivity()
				.getIntent()
				.getIntExtra(
						"com.elrivo.rxreminder.ReminderNotificationActivity.SOURCE",
						ReminderNotificationActivity.SOURCE_BROADCAST);
		if (_source == ReminderNotificationActivity.SOURCE_WIDGET) {
			v.findViewById(R.id.btnTaken).setVisibility(View.GONE);
			v.findViewById(R.id.btnSnooze).setVisibility(View.GONE);
			v.findViewById(R.id.btnMissed).setVisibility(View.GONE);
			v.findViewById(R.id.btnDismiss).setVisibility(View.GONE);
		} else {
			((Button) v.findViewById(R.id.btnTaken)).setOnClickListener(this);
			((Button) v.findViewById(R.id.btnSnooze)).setOnClickListener(this);
			((Button) v.findViewById(R.id.btnMissed)).setOnClickListener(this);
			((Button) v.findViewById(R.id.btnDismiss)).setOnClickListener(this);
		}

		long[] lIds = (long[]) getActivity().getIntent().getExtras()
				.get("com.elrivo.rxreminder.ReminderNotificationActivity.IDS");
		// Turns the id array into the comma list used in the SQL IN clause, e.g. {3, 12} gives
		// "[3, 12]" and then "3, 12".
		_ids = Arrays.toString(lIds);
		_ids = _ids.replace("[", "");
		_ids = _ids.replace("]", "");
		lvInstances
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// The adapter returns its cursor moved to the clicked row, so the columns
						// read here belong to that row.
						Cursor item = (Cursor) lvInstances
								.getItemAtPosition(position);
						ReminderInstanceDialogFragment instance = ReminderInstanceDialogFragment
								.newInstance(
										item.getLong(item
												.getColumnIndex("date")),
										item.getString(item
												.getColumnIndex("patient_id")),
										item.getString(item
												.getColumnIndex("name")),
										item.getString(item
												.getColumnIndex("reminder_id")),
										item.getString(item
												.getColumnIndex("custom_dosage")),
										false);
						showDialog(instance, "Dialog");
					}
				});
		// Runs after lvInstances exists and _ids is filled, because the loader's query embeds _ids
		// and the adapter is set on the list.
		startLoaders();
		
		return v;
	}
	
	/**
	 * Create cursor results for the reminders and attach it to the reminder
	 * list and start the loader
	 */
	private void startLoaders() {
		Log.i(CLASS_NAME, "Starting loaders to load reminders.");

		String[] from = { "name",
				"alarm_date", "done",
				"alarm_date", "_id" };

		// Pairs with from by index; alarm_date feeds both the text line and the snoozed icon, and
		// _id feeds the metrics button.
		int[] to = { android.R.id.text1, android.R.id.text2, R.id.chkDone,
				R.id.imgSnoozed, R.id.btnMetrics };

		// Reuses a loader kept from an earlier view creation by restarting it, so its query is
		// rebuilt from the current _ids.
		if (getLoaderManager().getLoader(REMINDERS_LOADER_ID) == null) {
			getLoaderManager().initLoader(REMINDERS_LOADER_ID, null, this);
		}

		else {
			getLoaderManager().restartLoader(REMINDERS_LOADER_ID, null, this);
		}

		_adapter = new SimpleCursorAdapter(getActivity(),
				R.layout.reminder_instance_list_item, null, from, to, 0);

		_adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Cursor cursor,
					int columnIndex) {

				// Tested first because the icon is also bound to alarm_date, so the alarm_date
				// branch below would otherwise receive it and cast it to TextView.
				if (view instanceof ImageView) {
					long date = cursor.getLong(cursor
							.getColumnIndex("date"));
					long alarmDate = cursor
							.getLong(cursor
									.getColumnIndex("alarm_date"));

					// The icon marks a snoozed row: snoozing moves alarm_date past the scheduled
					// date.
					if (date < alarmDate) {
						view.setVisibility(View.VISIBLE);
					} else
						view.setVisibility(View.GONE);

					return true;
				}
				// Show the due time with date and patient name
				else if ((cursor
						.getColumnIndex("alarm_date") == columnIndex)) {

					TextView tv = (TextView) view;

					String time = U
							.getFormattedDateTimeOrTime(
									cursor.getLong(columnIndex),
									_preferences.getBoolean("TIME_FORMAT"));
					// Example: "08:30,  Anna" style text, the formatted alarm time followed by the
					// patient name column aliased as PATIENT_NAME.
					tv.setText(String.format("%s,  %s", time,
							cursor.getString(cursor.getColumnIndex(PATIENT_NAME))));
					return true;
				} else if (view instanceof CheckBox) {
					
					if (_source == ReminderNotificationActivity.SOURCE_WIDGET) {
						view.setVisibility(View.GONE);
						return true;
					}

					CheckBox chkDone = (CheckBox) view;

					// The position tag is how detailButtonClicked later knows which row was
					// toggled.
					view.setTag(cursor.getPosition()); // Store the current
														// position
					int done = cursor.getInt(cursor
							.getColumnIndex("done"));

					// Detaching the listener first stops setChecked on a recycled row from firing
					// detailButtonClicked and changing _selectedItems.
					chkDone.setOnCheckedChangeListener(null);

					// A row the user ticked stays checked when it is redrawn after scrolling;
					// otherwise the box follows the stored done status.
					if (!_selectedItems.get(cursor.getPosition()))

						if (done == ReminderInstance.STATUS_TAKEN)
							chkDone.setChecked(true);
						else
							chkDone.setChecked(false);

					else
						chkDone.setChecked(true);

					chkDone.setOnCheckedChangeListener(detailButtonClicked);
					return true;

				} else if (view instanceof Button) {

					final Button btnMetrics = (Button) view;

					// The instance id tag is read by _metricsClicked to open the metrics screen
					// for that row.
					view.setTag(cursor.getLong(cursor
							.getColumnIndex("_id"))); // Store the instance id in the view

					btnMetrics.setOnClickListener(null);

					// Show detail Button if the check box was checked

					int done = cursor.getInt(cursor
							.getColumnIndex("done"));

					btnMetrics.setOnClickListener(_metricsClicked);

					// An unticked row shows the button only when it is already taken; a ticked row
					// shows it only when the row has non-blank metrics.
					if (!_selectedItems.get(cursor.getPosition())) {

						if (done == ReminderInstance.STATUS_TAKEN)
							btnMetrics.setVisibility(View.VISIBLE);
						else
							btnMetrics.setVisibility(View.GONE);
					} else {
						String metrics = cursor.getString(cursor.getColumnIndex("metrics"));
						btnMetrics.setVisibility(metrics != null && metrics.trim().length() != 0
								? View.VISIBLE : View.GONE);
					}
					return true;
				}

				// Returning false leaves any other view to the adapter's default binding.
				return false;
			}
		});

		lvInstances.setAdapter(_adapter);
	}

	// ******************************************************************************************
	// *********************************** Handle the loader **************************************
	// ******************************************************************************************

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {

		// Joins reminder_instance (a), reminder (b) and patient (c), keeping only instances still
		// in STATUS_DEFAULT whose id is in _ids, ordered by scheduled date. The patient name is
		// aliased to PATIENT_NAME because the medicine's column is also called name. Rows marked
		// taken, missed or snoozed elsewhere drop out on the next reload.
		String query = String
				.format("SELECT a.%s AS %s, b.%s AS %s, b.%s AS %s,a.%s AS %s, a.%s AS %s, a.%s AS %s, "
						+ "c.%s AS %s, b.%s AS %s, b.%s AS %s, "
						+ "a.%s as %s, b.%s as %s FROM %s AS a, %s As b, %s AS c "
						+ "WHERE a.%s=%s AND a.%s = b.%s AND b.%s = c.%s AND a.%s IN (%s) ORDER BY a.%s",
						"_id",
						"_id",
						"metrics",
						"metrics",
						"custom_dosage",
						"custom_dosage",
						"alarm_date",
						"alarm_date",
						"reminder_id",
						"reminder_id",
						"date",
						"date",
						"name",
						PATIENT_NAME,
						"name",
						"name",
						"patient_id",
						"patient_id",
						"done",
						"done",
						"medicines",
						"medicines",
						
						"reminder_instance",
						"reminder",
						"patient",
						
						"done",
						Integer.toString(ReminderInstance.STATUS_DEFAULT),
						
						"reminder_id",
						"_id",
						
						"patient_id",
						"_id",
						
						"_id",
								_ids,
						"date");

		// The whole SQL statement travels as the selection argument to the provider's raw query
		// URI.
		return new CursorLoader(getActivity(),
				Table.PATH_RAW_QUERY_URI, null, query, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
		_adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		_adapter.swapCursor(null);
	}

	// ******************************************************************************************
	// *********************************** Button click implementations ***************************
	// ******************************************************************************************
	@Override
	public void onPreExecute(int token) {

	}

	@Override
	public void run(int token) {

		// Nothing is written when no row is ticked.
		if (_selectedItems.size() == 0)
			return;

		ContentResolver contentResolver = null;
		ArrayList<ContentProviderOperation> updateInstanceOperations = null;

		switch (token) {
		case Token.SAVE:// Mark as taken in background thread
			contentResolver = getActivity().getContentResolver();
			Calendar cal = Calendar.getInstance();
			updateInstanceOperations = new ArrayList<ContentProviderOperation>(
					_selectedItems.size());

			// Holder to hold the medicine name and dosage for updating current
			// quantity in medicines table
			ArrayList<MedicineDosageHolder> medicinesEachRow = new ArrayList<ReminderInstancesFragment.MedicineDosageHolder>();

			// Walks every stored key; the value check skips any entry that is not true.
			for (int i = 0; i < _selectedItems.size(); i++) {
				if (_selectedItems.get(_selectedItems.keyAt(i))) {

					Cursor cursor = (Cursor) _adapter.getItem(_selectedItems
							.keyAt(i));

					long id = cursor
							.getLong(cursor
									.getColumnIndex("_id"));

					MedicineDosageHolder holder = new MedicineDosageHolder();

					// Collect the medicines and dosage for the quantity update
					long time = cursor.getLong(cursor.getColumnIndex("date"));
					cal.setTimeInMillis(time);
					String customDosage = cursor.getString(cursor
							.getColumnIndex("custom_dosage"));
					String medicines = cursor.getString(cursor
							.getColumnIndex("medicines"));

					// Packs the scheduled time as HHMM, e.g. 08:05 gives 805, which is the key
					// format looked up in the custom dosage JSON.
					holder.Time = (cal.get(Calendar.HOUR_OF_DAY) * 100)
							+ cal.get(Calendar.MINUTE);
					holder.Dosage = customDosage;
					holder.Medicine = medicines;
					medicinesEachRow.add(holder);

					ContentProviderOperation.Builder operation = ContentProviderOperation
							.newUpdate(Uri.withAppendedPath(
									ReminderInstance.CONTENT_URI,
									Long.toString(id)));

					operation
							.withValues(ReminderInstance
									.createValues(ReminderInstance.STATUS_TAKEN));

					updateInstanceOperations.add(operation.build());

					// Make the current selected id as -1, which will later be
					// removed
					_ids = _ids.replaceAll("(?<![-\\d])" + id + "(?!\\d)", "-1");
				}
			}

			try {
				// All status updates go in one batch; if it throws, the quantity updates inside
				// this try are skipped as well.
				contentResolver.applyBatch(
						ReminderInstance.CONTENT_URI.getAuthority(),
						updateInstanceOperations);

				for (int i = 0; i < medicinesEachRow.size(); i++) {
					MedicineDosageHolder holder = medicinesEachRow.get(i);

					// medicines holds comma-separated medicine ids, and each one becomes the _id
					// in the UPDATE below.
					String[] medicines = holder.Medicine.split(",");

					for (String medicine : medicines) {
						// By default the SQL subtracts the row's own how_much column; a numeric
						// dose for this medicine and HHMM time in the custom dosage JSON replaces
						// it. Malformed JSON is only logged and keeps the default.
						String quantity = "how_much";
						JSONObject customDosage;
						try {
							customDosage = new JSONObject(holder.Dosage);
							if (customDosage.has(medicine)) {
								customDosage = customDosage
										.getJSONObject(medicine);
								String sTime = Integer.toString(holder.Time);
								if (customDosage.has(sTime)) {
									quantity = Double.toString(customDosage
											.getDouble(sTime));
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

						// The CASE stops stock at zero: with current_quantity 5 and a dose of 2 it
						// becomes 3, with 1 and a dose of 2 it becomes 0.
						String query = String
								.format("UPDATE %s SET %s = (CASE WHEN (%s - %s) >= 0 THEN (%s - %s) ELSE 0 END) WHERE %s = %s",
										"medicine",
										"current_quantity",
										"current_quantity",
										quantity,
										"current_quantity",
										quantity, "_id",
										medicine);

						// The write is sent through the raw writable query path; the returned
						// cursor is closed unread.
						contentResolver.query(
								Table.PATH_RAW_QUERY_WRITABLE_URI, null, query,
								null, null).close();
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}

			// Positions refer to the old cursor, so they are cleared before onRunCompleted
			// reloads.
			_selectedItems.clear();

			// _ids counts as empty once only the -1 markers, commas and spaces are left, e.g. "-1,
			// -1" becomes " " and then ""; otherwise _ids keeps its markers.
			String ids = _ids.replace("-1", "");
			ids = ids.replace(",", "");
			if (ids.trim().length() == 0)
				_ids = ids.trim();

			break;

		case Token.SNOOZE: // Snooze in background thread

			long currentTime = Calendar.getInstance().getTimeInMillis();
			for (int i = 0; i < _selectedItems.size(); i++) {
				if (_selectedItems.get(_selectedItems.keyAt(i))) {

					Cursor cursor = (Cursor) _adapter.getItem(_selectedItems
							.keyAt(i));
					long id = cursor
							.getLong(cursor
									.getColumnIndex("_id"));
					// Move the alarm date to the next snooze interval after
					// the current time
					long alarmDate = cursor.getLong(cursor
							.getColumnIndex("alarm_date"));

					// The new alarm is the first snooze step after the old alarm that lies
					// strictly after now. Example: alarm 10:00, now 10:25, 10-minute step, so diff
					// is 25 min, diff % step is 5 min, and the new time is 10:30. If now is
					// exactly 10:20 the result is 10:30. Each row is then updated on its own
					// rather than in a batch.
					long diff = currentTime - alarmDate;

					int snoozeTime = _preferences
							.getInt("SNOOZE_TIME_OUT",
									DEFAULT_SNOOZE_TIMEOUT);

					alarmDate = alarmDate + diff + (snoozeTime - (diff % snoozeTime));

					// Make the current selected id as -1, which will later be
					// removed
					_ids = _ids.replaceAll("(?<![-\\d])" + id + "(?!\\d)", "-1");

					// Update the new alarm date in the database
					getActivity().getContentResolver().update(
							Uri.withAppendedPath(
									ReminderInstance.CONTENT_URI,
									Long.toString(id)),
							ReminderInstance.createValuesForSnooze(alarmDate),
							null, null);
				}
			}

			// Same emptiness check as for SAVE, followed by rescheduling so the next alarm uses
			// the snoozed dates; _selectedItems is cleared later in onRunCompleted.
			ids = _ids.replace("-1", "");
			ids = ids.replace(",", "");
			if (ids.trim().length() == 0)
				_ids = ids.trim();

			// Schedule the next alarm
			ScheduleAlarm.scheduleNextAlarm(getActivity());

			break;

		case Token.MISSED:// Mark as missed in background thread
			contentResolver = getActivity().getContentResolver();
			updateInstanceOperations = new ArrayList<ContentProviderOperation>(
					_selectedItems.size());

			for (int i = 0; i < _selectedItems.size(); i++) {
				if (_selectedItems.get(_selectedItems.keyAt(i))) {

					Cursor cursor = (Cursor) _adapter.getItem(_selectedItems
							.keyAt(i));

					long id = cursor
							.getLong(cursor
									.getColumnIndex("_id"));

					ContentProviderOperation.Builder operation = ContentProviderOperation
							.newUpdate(Uri.withAppendedPath(
									ReminderInstance.CONTENT_URI,
									Long.toString(id)));

					operation
							.withValues(ReminderInstance
									.createValues(ReminderInstance.STATUS_MISSED));

					updateInstanceOperations.add(operation.build());

					// Make the current selected id as -1, which will later be
					// removed
					_ids = _ids.replaceAll("(?<![-\\d])" + id + "(?!\\d)", "-1");
				}
			}

			try {
				contentResolver.applyBatch(
						ReminderInstance.CONTENT_URI.getAuthority(),
						updateInstanceOperations);
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}

			_selectedItems.clear();

			// Same emptiness check as for SAVE.
			ids = _ids.replace("-1", "");
			ids = ids.replace(",", "");
			if (ids.trim().length() == 0)
				_ids = ids.trim();

			break;
		}
	}

	@Override
	public void onRunCompleted(int token) {
		// Only snooze and missed refresh the home-screen widget here; SNOOZE also relies on this
		// step to clear the selection.
		if (token == Token.SNOOZE || token == Token.MISSED) { // For snooze and mark as missed we just
										// need to update the widget after the
										// database is updated

			RxWidgetProvider
					.sendAppWidgetUpdateBroadcast(getActivity().getApplicationContext());
			_selectedItems.clear();
		}

		// Closes the screen when the previous cursor had no rows or every id has been handled,
		// cancelling the notification posted under REQUEST_CODE and recording when it was opened.
		if (_adapter.getCount() == 0 || _ids.compareTo("") == 0) {
			NotificationManager notificationManager = (NotificationManager) getActivity()
					.getSystemService(Context.NOTIFICATION_SERVICE);

			notificationManager.cancel(ReminderNotificationActivity.REQUEST_CODE);
			_preferences.setLong("LAST_NOTIFICATION_OPENED_TIME",
					Calendar.getInstance().getTimeInMillis());

			getActivity().finish();
		} else {
			// Rows that are still pending are reloaded; handled rows leave the list through the
			// query's done filter.
			getLoaderManager().restartLoader(REMINDERS_LOADER_ID, null, this);
		}
	}

	// ******************************************************************************************
	// ************** Click and other Events in the fragment ************************************
	// ******************************************************************************************
	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.btnTaken) {
			_task = new GenericProgressAsyncTask((ActivityBase) getActivity(),
					this, getString(R.string.message_saving), Token.SAVE);

			_task.execute((Void[]) null);
		} else if (v.getId() == R.id.btnMissed) {

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// The confirming action is wired to the negative button, which carries the yes label,
			// while the positive button carries no and does nothing.
			builder.setMessage(R.string.mark_missed_confirm)
			.setPositiveButton(R.string.alert_no, null)
			.setNegativeButton(R.string.alert_yes,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							_task = new GenericProgressAsyncTask(
									(ActivityBase) getActivity(),
									ReminderNotificationFragment.this,
									getString(R.string.message_saving), Token.MISSED);

							_task.execute((Void[]) null);

						}
					});

			builder.show();
			
		} else if (v.getId() == R.id.btnSnooze) {
			_task = new GenericProgressAsyncTask((ActivityBase) getActivity(),
					this, getString(R.string.message_saving), Token.SNOOZE);

			_task.execute((Void[]) null);
		} else if (v.getId() == R.id.btnDismiss) {
			// Dismiss leaves all rows unchanged and only clears the notification, records the time
			// and closes.
			NotificationManager notificationManager = (NotificationManager) getActivity()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(ReminderNotificationActivity.REQUEST_CODE);
			_preferences.setLong("LAST_NOTIFICATION_OPENED_TIME",
					Calendar.getInstance().getTimeInMillis());
			getActivity().finish();
		}
	}

	// ******************************************************************************************
	// ************************************* Listener Methods ***********************************
	// ******************************************************************************************
	/**
	 * Called when a reminder check box inside the list view is checked or
	 * unchecked
	 */
	private CompoundButton.OnCheckedChangeListener detailButtonClicked = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {

			// Only boxes tagged by the binder carry a position; other boxes are ignored.
			if (buttonView.getTag() != null) {

				Integer position = (Integer) buttonView.getTag();
				Button btnMetrics = null;

				if (buttonView.getParent() instanceof View) {
					View parentView = ((View) buttonView.getParent());
					btnMetrics = (Button) parentView
							.findViewById(R.id.btnMetrics);
				}

				// Check whether the reminder has metrics
				boolean hasMetrics = false;
				// Guards against a position beyond the current cursor, in which case the row is
				// treated as having no metrics.
				if (_adapter.getCount() > position) {
					Cursor cursor = (Cursor) _adapter.getItem(position);
					String metrics = cursor
							.getString(cursor
									.getColumnIndex("metrics"));

					if (metrics != null && metrics.trim().length() != 0) {
						hasMetrics = true;
					} else
						hasMetrics = false;
				}

				if (isChecked) {
					// Unchecking deletes the key rather than storing false, so the ViewBinder's
					// get() falls back to the done status.
					_selectedItems.append(position, true);
				} else
					_selectedItems.delete(position);

				if (isChecked && hasMetrics) {
					if (btnMetrics != null)
						btnMetrics.setVisibility(View.VISIBLE);

				} else {

					if (btnMetrics != null)
						btnMetrics.setVisibility(View.GONE);
				}
			}
		}
	};

	/**
	 * Called when the metrics button is clicked
	 */
	private View.OnClickListener _metricsClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Object o = v.getTag();
			// The tag is a Long only on metrics buttons bound by the ViewBinder; any other tag is
			// ignored.
			if (o instanceof Long) {
				ReminderInstanceMetricActivity.launchActivity(getActivity(),
						(Long) o);
			}

		}
	};
}
