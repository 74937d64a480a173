/*
 * Lists every appointment with its doctor's name, ordered by time, and deletes appointments chosen
 * in an action mode. A long press or the DELETE launch extra starts the action mode. deleteMode
 * then rebuilds the adapter with a check-box layout, and check changes record cursor positions in
 * _selectedItems and update the title. The delete action runs GenericProgressAsyncTask, which
 * calls onPreExecute to capture the application context, then run to delete each selected row and
 * reschedule the appointment alarm, then onRunCompleted to close the action mode. Closing the mode
 * clears the selection and, when launched for deletion, finishes the activity.
 */
package com.elrivo.rxreminder.appointment;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.elrivo.commons.ActivityBase;
import com.elrivo.commons.FragmentBase;
import com.elrivo.commons.GenericAsyncTaskRun;
import com.elrivo.commons.GenericProgressAsyncTask;
import com.elrivo.commons.utility.U;
import com.elrivo.rxreminder.R;
import com.elrivo.rxreminder.alarm.ScheduleAppointmentAlarm;
import com.elrivo.rxreminder.commons.Preferences;
import com.elrivo.rxreminder.commons.Token;
import com.elrivo.rxreminder.contentprovider.Table;

public class AppointmentsFragment extends FragmentBase implements LoaderManager.LoaderCallbacks<Cursor>, GenericAsyncTaskRun, ActionMode.Callback {

	private final static int APPOINTMENTS_LOADER_ID = 1;
	private final static String CLASS_NAME = AppointmentsFragment.class.getName();
	
	/**
	 * Keys are cursor positions, not appointment ids; run turns them into ids. The check-box
	 * listener, the binder and run all share this array, and it is cleared when the action mode
	 * ends.
	 */
	private SparseBooleanArray _selectedItems = new SparseBooleanArray();
	private SimpleCursorAdapter _adapter;
	private Preferences _p;
	/**
	 * Kept so a recreated view can rebind to the task in onCreateView and onDestroy can detach
	 * from it.
	 */
	private GenericProgressAsyncTask _task;
	/**
	 * Set only by the DELETE launch extra; it makes onDestroyActionMode finish the activity.
	 */
	private boolean _activityStartedForDeletingAppointments;
	/**
	 * Chooses which layout and binder loadAppointments builds.
	 */
	private boolean _deleteMode;
	private ActionMode _actionMode;
	/**
	 * Format string that receives the selected count as its single argument.
	 */
	private String _selectedString;
	
	private ListView lvListView;
	/**
	 * Application context captured in onPreExecute; run uses it for the content resolver and alarm
	 * scheduling.
	 */
	private Context _context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		_selectedString = getString(R.string.selected);
		View v = inflater.inflate(R.layout.list_view_layout, container, false);

		_p = new Preferences(getActivity());
		lvListView = (ListView) v.findViewById(R.id.lvListView);
        ((TextView) v.findViewById(android.R.id.empty)).setText(R.string.no_appointments);
		lvListView.setEmptyView(v.findViewById(android.R.id.empty));
		// Any long press only starts the action mode; it does not select the pressed row.
		lvListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				startActionMode();
				return true;
			}
		});
		lvListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Cursor item = (Cursor) lvListView.getItemAtPosition(position);
				AppointmentDialogFragment appointmentDialog = 
						AppointmentDialogFragment.newInstance(item.getLong(item.getColumnIndex("_id")), true);
				// Passes true here, whereas AppointmentNotificationFragment passes false.
				showDialog(appointmentDialog, "dialog");
			}
		});
		
		// getExtras returns null when the intent was started without extras, so that check must
		// come first.
		if (getActivity().getIntent().getExtras() != null && 
			getActivity().getIntent().getExtras().getBoolean(AppointmentsActivity.DELETE)) {
			
			Log.i(CLASS_NAME, "AppointmentsActivity launched in delete action mode.");
			_activityStartedForDeletingAppointments = true;
			_deleteMode = true;
			// Goes through deleteMode(true), which already reloads the list with check boxes;
			// loadAppointments below then rebuilds the same adapter once more.
			startActionMode();
		}
		
		loadAppointments();
		
		// Rebind to the fragment, if the delete task is already under execution.
		if (_task != null)
			_task.setRun(this);
		
		return v;
	}
	
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {

		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.contextual, menu);
		
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false tells the action mode that the menu was not changed.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		
		boolean result = false;
		
		switch (item.getItemId()) {
			case R.id.contextual_delete:
				
				// Only the delete item is handled; run and onRunCompleted do not look at the
				// Token.DELETE value.
				_task = new GenericProgressAsyncTask((ActivityBase) getActivity(), this, 
						getString(R.string.message_deleting), Token.DELETE);
				_task.execute((Void[]) null);
				
				result = true;
				break;
		}
		
		return result;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Returns the list to the plain layout and empties the selection, so the next action mode
		// starts with nothing checked.
		deleteMode(false);
		_actionMode = null;
		_selectedItems.clear();
		
		// Only the DELETE launch closes the activity here, whether the mode was cancelled or ended
		// after a delete.
		if (_activityStartedForDeletingAppointments)
			getActivity().finish();
	}
	
	public void startActionMode() {
		// The null guard stops repeated long presses from opening a second action mode.
		if (_actionMode == null) {
			_actionMode = getSherlockActivity().startActionMode(this);
			deleteMode(true);
		}
	}
	
	private CompoundButton.OnCheckedChangeListener selectClicked = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The tag is the cursor position set by the binder; a check change on a box without a
			// tag is ignored.
			if (buttonView.getTag() != null) {
				Integer position = (Integer) buttonView.getTag();
				// append accepts any key and only runs faster when keys arrive in increasing
				// order.
				if (isChecked)
					_selectedItems.append(position, true);
				else
					_selectedItems.delete(position);
				
				if (_actionMode != null) {
					
					// For example, three checked rows make the title the selected string formatted
					// with "3"; with none checked the title is blank.
					long length = _selectedItems.size();
					
					if (0 == length)
						_actionMode.setTitle("");
					else
						_actionMode.setTitle(String.format(_selectedString, Long.toString(length)));
				}
			}
		}
	};
	
	private void loadAppointments() {

		// date_time is listed twice so a third mapping reaches chkDone. In simple_list_item_2
		// there is no chkDone, and SimpleCursorAdapter skips mappings whose view is not found.
		String[] from = new String[] { "name", "date_time", "date_time" };
		int[] to = new int[] { android.R.id.text1, android.R.id.text2, R.id.chkDone };

		Loader<Cursor> loader = getLoaderManager().getLoader(APPOINTMENTS_LOADER_ID);

		if (loader == null)
			getLoaderManager().initLoader(APPOINTMENTS_LOADER_ID, null, this);
		else
			getLoaderManager().restartLoader(APPOINTMENTS_LOADER_ID, null, this);
		
		if (_deleteMode) {
			
			// Built with no cursor; the restarted loader's result is swapped in through
			// onLoadFinished.
			_adapter = 
					new SimpleCursorAdapter(getActivity(), R.layout.reminder_instance_list_item, null, from, to, 0);
			lvListView.setAdapter(_adapter);
			_adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
				
				@Override
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

					boolean result = false;
					
					// CheckBox is a TextView, so this branch must come first, or the box would
					// receive the date text.
					if (view instanceof CheckBox) {
						CheckBox chkDone = (CheckBox)view;
				
						// The tag is set before setChecked. If a recycled box's listener fires
						// during binding, it therefore writes back the same state already held in
						// _selectedItems for the new position.
						chkDone.setTag(cursor.getPosition());

						// Restores the check state from _selectedItems, so rows that scroll out
						// and back keep their selection.
						if (_selectedItems.get(cursor.getPosition()))
							chkDone.setChecked(true);
						else
							chkDone.setChecked(false);
						
						chkDone.setOnCheckedChangeListener(selectClicked);
						result = true;
					}
					
					else {
						
						if (cursor.getColumnIndex("date_time") == columnIndex) {
							TextView tv = (TextView) view;
							tv.setText(U.getFormattedDateTime(cursor.getLong(columnIndex), _p.getBoolean("TIME_FORMAT")));
							result = true;
						}
					}
					return result;
				}
			});
		}
		else {
			_adapter = 
					new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null, from, to, 0);
			lvListView.setAdapter(_adapter);
			_adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
				
				@Override
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

					boolean result = false;

					if (cursor.getColumnIndex("date_time") == columnIndex) {
						
						TextView tv = (TextView) view;
						tv.setText(U.getFormattedDateTime(cursor.getLong(columnIndex), _p.getBoolean("TIME_FORMAT")));
						result = true;
					}
					return result;
				}
			});
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// Same join as the notification list without the id filter: SELECT a._id, a.notes,
		// a.date_time, b.name FROM appointment AS a, doctor AS b WHERE a.doctor_id = b._id ORDER
		// BY a.date_time.
		String query = String.format("SELECT a.%s AS %s, a.%s AS %s, a.%s AS %s, b.%s AS %s FROM %s AS a, %s AS b " +
				"WHERE a.%s = b.%s ORDER BY a.%s",

				"_id", "_id",
				"notes", "notes",
				"date_time", "date_time",

				"name", "name",

				"appointment", "doctor",
				"doctor_id", "_id",

				"date_time");

		// The raw SQL is carried in the selection argument, with an empty projection.
		return new CursorLoader(getActivity(), Table.PATH_RAW_QUERY_URI, new String[]{}, query, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		_adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		_adapter.swapCursor(null);
	}

	/**
	 * Each call replaces the adapter and restarts the loader, so switching modes always reloads
	 * the list.
	 */
	public void deleteMode(boolean deleteMode) {
		_deleteMode = deleteMode;
		loadAppointments();
	}

	@Override
	public void run(int token) {
		
		// With nothing selected, nothing is deleted and no alarm is rescheduled.
		if (_selectedItems.size() != 0) {

			// All positions are turned into ids before any delete, so every position is read
			// against the same cursor.
			long[] ids = new long[_selectedItems.size()];
			for (int i = 0; i < _selectedItems.size(); i++) {
				// getItem moves the adapter's cursor to that position and returns it.
				Cursor cursor = (Cursor) _adapter.getItem(_selectedItems.keyAt(i));
				ids[i] = cursor.getLong(cursor.getColumnIndex("_id"));
			}

			for (long id: ids) {
				// Deletes one row per id, at the content URI with the id appended, for example
				// CONTENT_URI/42.
				_context.getContentResolver().delete(Uri.withAppendedPath(Table.Appointment.CONTENT_URI, Long.toString(id)), null, null);
			}
			
			// Called once after every delete has finished, not once per row.
			ScheduleAppointmentAlarm.scheduleNextAlarm(_context);
		}
	}
	
	@Override
	public void onPreExecute(int token) {
		// Taken on the UI thread: run may still be deleting after the fragment has left its activity.
		_context = getActivity().getApplicationContext();
	}

	@Override
	public void onRunCompleted(int token) {
		
		// Does nothing if delete mode was already left, for example because the action mode was
		// closed earlier.
		if (_deleteMode) {
			deleteMode(false);
			// Finishing the action mode calls onDestroyActionMode, which clears the selection and
			// may finish the activity.
			if (_actionMode != null)
				_actionMode.finish();
		}
	}
	
	@Override
	public void onDestroy() {
		// Detaches this fragment from the task, so its completion does not call back into a
		// destroyed fragment.
		if (_task != null)
			_task.setRun(null);
		super.onDestroy();
	}
}
