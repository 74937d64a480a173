/*
 * Lists every metric and supports two modes that share one ListView. In normal mode, tapping a row
 * opens MetricActivity to edit that metric. A long press starts a contextual action mode, which
 * switches _deleteMode on and rebuilds the adapter as a multiple-choice list. The action mode's
 * delete item runs a progress task whose run method deletes each checked id. onRunCompleted then
 * leaves delete mode and ends the action mode. Every mode change goes through deleteMode, which
 * stores the flag before loadMetrics reads it to pick the row layout.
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

public class MetricsFragment extends FragmentBase implements LoaderManager.LoaderCallbacks<Cursor>, GenericAsyncTaskRun, ActionMode.Callback {

	/*
	 * Member Variables
	 */
	// Views
	private ListView lvListView;

	// Adapter
	private SimpleCursorAdapter _adapter;

	// Cab
	private ActionMode _actionMode;

	// String
	private String _selectedString;

	// Other
	private boolean _deleteMode;

	/**
	 * The same id is used by getLoader, initLoader and restartLoader, so each reload replaces the
	 * single metric loader instead of adding a new one.
	 */
	private static final int METRICS_LOADER_ID = 1;

	/**
	 * Kept so onDestroy can detach this fragment from a delete task that is still running.
	 */
	private GenericProgressAsyncTask _task;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_selectedString = getString(R.string.selected);
		View v = inflater.inflate(R.layout.list_view_layout, container, false);

		// Initialise Views
		lvListView = (ListView) v.findViewById(R.id.lvListView);
		((TextView) v.findViewById(android.R.id.empty)).setText(R.string.no_metrics);
		lvListView.setEmptyView(v.findViewById(android.R.id.empty));

		// List On Item Long Click Listener
		lvListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {
				startActionMode();
				return true;
			}
		});

		// List On Item Click Listener
		lvListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// While the action mode is active, a tap only toggles a row, so the title is
				// recounted. For example, 2 checked rows puts "2" into the selected string. With 0
				// checked rows the title is cleared instead.
				if (_actionMode != null) {
					// Get The Number Of Checked Items
					long length = lvListView.getCheckedItemIds().length;
					if (0 == length) {
						_actionMode.setTitle("");
					} else {
						_actionMode.setTitle(String.format(_selectedString, Long.toString(length)));
					}
				} else {
					// Start The Screen To Edit The Metric
					Cursor item = (Cursor) lvListView.getItemAtPosition(position);
					// Reads the row's id and name from the cursor at that position and opens the
					// editor in edit mode.
					MetricActivity.launchActivity(getActivity(), true, item.getLong(item.getColumnIndex("_id")), item.getString(item.getColumnIndex("name")));
				}
			}
		});

		// Setup Loader
		loadMetrics();

		// Set The Tasks Run
		if (_task != null) {
			// Points a surviving delete task back at this fragment so its callbacks reach the
			// current view.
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
		// Returning false tells the action mode that the menu was not changed.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean consumed = true;

		switch (item.getItemId()) {

			case R.id.contextual_delete:
				// Token.DELETE is passed back to run and onRunCompleted, but both ignore it here.
				_task = new GenericProgressAsyncTask((ActivityBase) getActivity(), this, getString(R.string.message_deleting), Token.DELETE);
				_task.execute((Void[]) null);
				break;

			default:
				consumed = false;
		}

		return consumed;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Runs however the action mode ends, including after a delete. Clearing _actionMode lets a
		// later long press start a new one and sends taps back to the edit path.
		deleteMode(false);
		_actionMode = null;
	}

	public void startActionMode() {
		// This guard means a long press while already in action mode does nothing, so only one
		// action mode exists at a time.
		if (_actionMode == null) {
			_actionMode = getSherlockActivity().startActionMode(this);
			deleteMode(true);
		}
	}

	private void loadMetrics() {
		// Columns
		String[] from = new String[] { "name" };
		int[] to = new int[] { android.R.id.text1 };

		// The first call creates the loader. Later calls restart it so the freshly built adapter,
		// which starts with a null cursor, receives a new cursor in onLoadFinished.
		Loader<Cursor> l = getLoaderManager().getLoader(METRICS_LOADER_ID);
		if (l == null) {
			getLoaderManager().initLoader(METRICS_LOADER_ID, null, this);
		} else {
			getLoaderManager().restartLoader(METRICS_LOADER_ID, null, this);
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
		String[] projection = { "_id", "name" };

		return new CursorLoader(getActivity(), // Context
				Table.Metric.CONTENT_URI, // Table URI
				projection, // Columns
				null, // Selection
				null, // Selection Arguments
				null); // Sort Order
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
		// The flag must be set before loadMetrics runs, because loadMetrics reads it to choose
		// between the multiple-choice layout and the plain layout.
		_deleteMode = deleteMode;

		loadMetrics();
	}

	@Override
	public void run(int token) {
		// Get The Checked Items
		long[] ids = lvListView.getCheckedItemIds();

		// Each checked id becomes a delete on the content URI with that id appended. With no rows
		// checked, the loop does nothing.
		for (long id : ids) {
			getActivity().getContentResolver().delete(Uri.withAppendedPath(Table.Metric.CONTENT_URI, Long.toString(id)), null, null);
		}
	}

	@Override
	public void onRunCompleted(int token) {
		// Only acts while still in delete mode. Leaving delete mode rebuilds the plain list, and
		// finishing the action mode triggers onDestroyActionMode, which clears _actionMode.
		if (_deleteMode) {
			deleteMode(false);

			if (_actionMode != null) {
				_actionMode.finish();
			}
		}
	}

	@Override
	public void onPreExecute(int token) {}

	@Override
	public void onDestroy() {
		if (_task != null) {
			_task.setRun(null);
		}

		super.onDestroy();
	}
}
