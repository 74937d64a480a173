/*
 * List of patients backed by a cursor loader over the patient provider, with a contextual action
 * mode for deleting several at once. A plain tap opens PatientActivity in edit mode for that row;
 * a long press starts the action mode, which switches the list to multiple-choice rows through
 * deleteMode and loadPatients. The delete action starts a progress task whose run removes every
 * checked patient and moves its reminders to patient 1, and onRunCompleted leaves delete mode and
 * closes the action mode. Each mode change builds a new adapter and reloads the cursor into it.
 */
package com.elrivo.rxreminder.setting;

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
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.elrivo.commons.ActivityBase;
import com.elrivo.commons.FragmentBase;
import com.elrivo.commons.GenericAsyncTaskRun;
import com.elrivo.commons.GenericProgressAsyncTask;
import com.elrivo.rxreminder.R;
import com.elrivo.rxreminder.commons.Token;
import com.elrivo.rxreminder.contentprovider.Table;

public class PatientsFragment extends FragmentBase implements LoaderManager.LoaderCallbacks<Cursor>, GenericAsyncTaskRun,
		ActionMode.Callback {
	private static final int PATIENTS_LOADER_ID = 1;
	/**
	 * Chooses the row layout and choice mode in loadPatients; true from the start of the action
	 * mode until it ends or a delete finishes.
	 */
	private boolean _deleteMode;
	private ListView lvListView;
	private SimpleCursorAdapter _adapter;
	private GenericProgressAsyncTask _task;
	private String _selectedString;
	private ActionMode _actionMode;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_selectedString = getString(R.string.selected);
		View v = inflater.inflate(R.layout.list_view_layout, container, false);
		lvListView = (ListView) v.findViewById(R.id.lvListView);
		((TextView) v.findViewById(android.R.id.empty)).setText(R.string.no_patients);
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
					// While the action mode is open a tap toggles a checkbox, so the title counts
					// checked rows; for example three checked rows format the selected string with
					// 3.
					long length = lvListView.getCheckedItemIds().length;
					if (0 == length) {
						_actionMode.setTitle("");
					} else {
						_actionMode.setTitle(String.format(_selectedString, Long.toString(length)));
					}
				} else {
					// The cursor at the tapped position supplies the _id that PatientActivity
					// loads.
					Cursor item = (Cursor) lvListView.getItemAtPosition(position);
					PatientActivity.launchActivity(getActivity(), true, item.getLong(item.getColumnIndex("_id")));
				}
			}
		});

		loadPatients();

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
			_task = new GenericProgressAsyncTask((ActivityBase) getActivity(), this, getString(R.string.message_deleting), Token.DELETE);
			_task.execute((Void[]) null);
			handled = true;
			break;
		}

		return handled;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		deleteMode(false);
		_actionMode = null;
	}

	public void startActionMode() {
		// The guard keeps repeated long presses from opening a second action mode and rebuilding
		// the list again.
		if (_actionMode == null) {
			_actionMode = getSherlockActivity().startActionMode(this);
			deleteMode(true);
		}
	}

	private void loadPatients() {
		String[] from = new String[] { "name" };
		int[] to = new int[] { android.R.id.text1 };

		// Restarting an existing loader queries again, so onLoadFinished hands a cursor to the
		// adapter built below, which starts with none.
		if (getLoaderManager().getLoader(PATIENTS_LOADER_ID) == null) {
			getLoaderManager().initLoader(PATIENTS_LOADER_ID, null, this);
		} else {
			getLoaderManager().restartLoader(PATIENTS_LOADER_ID, null, this);
		}

		if (_deleteMode) {
			_adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_multiple_choice, null, from, to, 0);
			lvListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			lvListView.setAdapter(_adapter);
		} else {
			_adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, null, from, to, 0);
			lvListView.setAdapter(_adapter);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Patient 1 receives the reminders of deleted patients in run, and leaving it out of the
		// list means it can never be checked and deleted.
		String[] projection = { "_id", "name" };
		// The patient with id 1 is excluded from the list
		return new CursorLoader(getActivity(), Table.Patient.CONTENT_URI, projection,
				String.format("%s!=?", "_id"), new String[] { "1" }, null);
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
		loadPatients();
	}

	@Override
	public void run(int token) {
		// The token is not looked at, since the delete is the only task started here; the ids are
		// the provider _id values of the checked rows.
		long[] ids = lvListView.getCheckedItemIds();
		for (long id : ids) {
			getActivity().getContentResolver().delete(Uri.withAppendedPath(Table.Patient.CONTENT_URI, Long.toString(id)), null, null);

			// Reset patient_id to 1 for the reminders associated with this
			// patient
			getActivity().getContentResolver().update(Table.Reminder.CONTENT_URI, Table.Reminder.createValues(1l),
					String.format("%s=?", "patient_id"), new String[] { Long.toString(id) });
		}
	}

	@Override
	public void onRunCompleted(int token) {
		// Leaving delete mode reloads the list with single-line rows; finishing the action mode
		// then also runs onDestroyActionMode.
		if (_deleteMode) {
			deleteMode(false);
			if (_actionMode != null) {
				_actionMode.finish();
			}
		}
	}

	@Override
	public void onPreExecute(int token) {
	}

	@Override
	public void onDestroy() {
		// Clears the task's callback before the fragment is destroyed.
		if (_task != null) {
			_task.setRun(null);
		}

		super.onDestroy();
	}
}
