/*
 * Lists doctors from the content provider through a CursorLoader and lets the user call, open or
 * delete them. In normal mode each row has a call button. A long press starts an action mode that
 * switches the list to multiple choice, taps then update the selected count, and the delete action
 * removes the checked ids in a progress task. Each mode switch builds a new adapter and reloads.
 * Ending the action mode or finishing a delete returns the list to normal mode.
 */
package com.elrivo.rxreminder.doctor;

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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.elrivo.commons.ActivityBase;
import com.elrivo.commons.FragmentBase;
import com.elrivo.commons.GenericAsyncTaskRun;
import com.elrivo.commons.GenericProgressAsyncTask;
import com.elrivo.commons.utility.IntentUtility;
import com.elrivo.rxreminder.R;
import com.elrivo.rxreminder.contentprovider.Table;

public class DoctorsFragment extends FragmentBase implements LoaderManager.LoaderCallbacks<Cursor>, GenericAsyncTaskRun,
		ActionMode.Callback {
	/**
	 * Loader id used by both initLoader and restartLoader.
	 */
	private static final int DOCTORS_LOADER_ID = 1;
	// Token passed to the background task
	private static final int RUN_DELETE = 2;
	private boolean _deleteMode;
	private ListView lvListView;
	private SimpleCursorAdapter _adapter;
	private GenericProgressAsyncTask _task;
	/**
	 * Dials the number that the view binder stored in the button's tag.
	 */
	private View.OnClickListener callClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String number = (String) ((Button) v).getTag();
			IntentUtility.callPhoneNumber(getActivity(), number);
		}
	};
	private ActionMode _actionMode;
	private String _selectedString;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_selectedString = getString(R.string.selected);
		View v = inflater.inflate(R.layout.list_view_layout, container, false);
		lvListView = (ListView) v.findViewById(R.id.lvListView);
		((TextView) v.findViewById(android.R.id.empty)).setText(R.string.no_doctors);
		lvListView.setEmptyView(v.findViewById(android.R.id.empty));

		lvListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				startActionMode();
				return false;
			}
		});

		lvListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (_actionMode != null) {
					// Example: with two rows checked, the title is the selected format filled with
					// "2". With none checked, the title is cleared.
					long length = lvListView.getCheckedItemIds().length;
					if (0 == length) {
						_actionMode.setTitle("");
					} else {
						_actionMode.setTitle(String.format(_selectedString, Long.toString(length)));
					}
				} else {
					Cursor item = (Cursor) lvListView.getItemAtPosition(position);
					// Outside action mode, a tap opens the view screen for the row's _id.
					ViewDoctorActivity.launchActivity(getActivity(), item.getLong(item.getColumnIndex("_id")));
				}
			}
		});

		loadDoctors();

		if (_task != null) {
			_task.setRun(this);
		}

		return v;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(R.menu.contextual, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.contextual_delete:
				_task = new GenericProgressAsyncTask((ActivityBase) getActivity(), this, getString(R.string.message_deleting),
						RUN_DELETE);
				_task.execute((Void[]) null);
				handled = true;
				break;
		}
		return handled;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Reached both when the user closes the action mode and after a delete calls finish.
		// Either way the list is rebuilt in normal mode.
		deleteMode(false);
		_actionMode = null;
	}

	public void startActionMode() {
		// Starts at most one action mode and switches the list to multiple choice.
		if (_actionMode == null) {
			_actionMode = getSherlockActivity().startActionMode(this);
			deleteMode(true);
		}
	}

	private void loadDoctors() {
		String[] from = new String[] { "name", "speciality", "appointment_contact_no" };
		int[] to = new int[] { android.R.id.text1, android.R.id.text2, R.id.btnCall };
		// A new adapter starts with no cursor. The loader is created on the first call and
		// restarted afterwards, so onLoadFinished gives the new adapter a cursor.
		Loader<Cursor> loader = getLoaderManager().getLoader(DOCTORS_LOADER_ID);
		if (loader == null) {
			getLoaderManager().initLoader(DOCTORS_LOADER_ID, null, this);
		} else {
			getLoaderManager().restartLoader(DOCTORS_LOADER_ID, null, this);
		}

		if (_deleteMode) {
			_adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_multiple_choice, null, from, to, 0);
			lvListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			lvListView.setAdapter(_adapter);
		} else {
			_adapter = new SimpleCursorAdapter(getActivity(), R.layout.doctor_list_item, null, from, to, 0);
			_adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
					boolean handled = false;
					// Only the call button gets custom binding. The text views fall back to
					// default binding because false is returned.
					if (view instanceof Button) {
						Button btnCall = (Button) view;
						String contactNo = cursor.getString(cursor.getColumnIndex("appointment_contact_no"));
						// An appointment number that is null or blank, such as "  ", falls back to
						// contact_no.
						if (contactNo == null || contactNo.trim().length() == 0) {
							contactNo = cursor.getString(cursor.getColumnIndex("contact_no"));
						}
						btnCall.setTag(contactNo);
						btnCall.setOnClickListener(null);
						btnCall.setOnClickListener(callClick);
						handled = true;
					}
					return handled;
				}
			});
			lvListView.setAdapter(_adapter);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] projection = new String[] { "_id", "name", "speciality",
				"contact_no", "appointment_contact_no", };
		// The selection "_id!=?" with argument "1" leaves out the row whose _id is 1.
		return new CursorLoader(getActivity(), Table.Doctor.CONTENT_URI, projection, String.format("%s!=?",
				"_id"), new String[] { "1" }, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		_adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		_adapter.swapCursor(null);
	}

	public void deleteMode(boolean deleteMode) {
		_deleteMode = deleteMode;
		loadDoctors();
	}

	@Override
	public void run(int token) {
		switch (token) {
			case RUN_DELETE:
				// Checked ids are read when the task runs. Each id is deleted at CONTENT_URI/id,
				// and an empty selection deletes nothing.
				long[] ids = lvListView.getCheckedItemIds();
				for (long id : ids) {
					getActivity().getContentResolver().delete(Uri.withAppendedPath(Table.Doctor.CONTENT_URI, Long.toString(id)), null, null);
				}
				break;
		}
	}

	@Override
	public void onRunCompleted(int token) {
		switch (token) {
			case RUN_DELETE:
				// Finishing the action mode calls onDestroyActionMode, which runs
				// deleteMode(false) again.
				if (_deleteMode) {
					deleteMode(false);
					if (_actionMode != null) {
						_actionMode.finish();
					}
				}
				break;
		}
	}

	@Override
	public void onPreExecute(int token) {
	}

	@Override
	public void onDestroy() {
		if (_task != null) {
			_task.setRun(null);
		}
		super.onDestroy();
	}
}
