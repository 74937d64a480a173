/*
 * Lists the medicines that are not flagged deleted, using a raw SQL CursorLoader. In normal mode a
 * tap opens the detail screen, and a row's refill button opens RefillDialogFragment when stock is
 * below the minimum level. A long press starts a contextual action mode, which calls
 * deleteMode(true) to rebuild the list as a multiple-choice list. Its delete action runs a
 * progress task: onPreExecute captures the checked ids and the resolver, run updates each of those
 * rows, and onRunCompleted leaves delete mode. _task outlives the view; onCreateView reattaches it
 * with setRun and onDestroy detaches it.
 */
package com.elrivo.rxreminder.medicine;

import android.content.ContentResolver;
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
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.elrivo.commons.ActivityBase;
import com.elrivo.commons.FragmentBase;
import com.elrivo.commons.GenericAsyncTaskRun;
import com.elrivo.commons.GenericProgressAsyncTask;
import com.elrivo.rxreminder.R;
import com.elrivo.rxreminder.commons.Token;
import com.elrivo.rxreminder.contentprovider.Table;

public class MedicinesFragment extends FragmentBase implements
		LoaderManager.LoaderCallbacks<Cursor>, GenericAsyncTaskRun, ActionMode.Callback {
	private static final int MEDICINES_LOADER_ID = 1;
	/**
	 * Kept across view recreation so a running delete can still report back; null until the first
	 * delete.
	 */
	private GenericProgressAsyncTask _task;
	private ListView lvListView;
	private SimpleCursorAdapter _adapter;
	/**
	 * Chooses which adapter and row layout loadMedicines builds; changed only through deleteMode.
	 */
	private boolean _deleteMode;
	private ActionMode _actionMode;
	/**
	 * Format string for the action mode title, filled with the checked-item count.
	 */
	private String _selectedString;
	/** Read on the UI thread before the delete task runs, so run needs neither the list nor the activity. */
	private long[] _checkedIds;
	/**
	 * Captured in onPreExecute so run never touches getActivity().
	 */
	private ContentResolver _resolver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		_selectedString = getString(R.string.selected);
		View v = inflater.inflate(R.layout.list_view_layout, container, false);
		lvListView = (ListView) v.findViewById(R.id.lvListView);
		((TextView) v.findViewById(android.R.id.empty))
				.setText(R.string.no_medicines);
		lvListView.setEmptyView(v.findViewById(android.R.id.empty));
		lvListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						startActionMode();

						return false;
					}
				});
		lvListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// In action mode a tap toggles the row's check, so the title is refreshed from the
				// checked-id count: 2 checked gives the format filled with "2", and none clears
				// the title.
				if (_actionMode != null) {

					long itemCount = lvListView.getCheckedItemIds().length;
					if (0 == itemCount) {
						_actionMode.setTitle("");

					} else {
						_actionMode.setTitle(String.format(_selectedString,
								Long.toString(itemCount)));
					}
				} else {
					// The adapter item at the position is the Cursor already moved to that row, so
					// its _id identifies the medicine to open.
					Cursor cursor = (Cursor) lvListView
							.getItemAtPosition(position);

					MedicineDetailActivity.launchActivity(getActivity(), true,
							cursor.getLong(cursor.getColumnIndex("_id")));
				}
			}
		});
		if (_task != null) {
			_task.setRun(this);
		}
		loadMedicines();
		return v;
	}

	public void startActionMode() {
		// The guard stops a second long press from stacking another action mode and rebuilding the
		// list again.
		if (_actionMode == null) {

			_actionMode = getSherlockActivity().startActionMode(this);
			deleteMode(true);
		}
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.contextual, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

		// Returning false reports that the menu needed no update.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case R.id.contextual_delete:

			// The checked ids are not read here; the task's onPreExecute captures them just before
			// run.
			_task = new GenericProgressAsyncTask((ActivityBase) getActivity(),
					this, getString(R.string.message_deleting), Token.DELETE);
			_task.execute((Void[]) null);
			result = true;
			break;
		default:
			break;
		}

		return result;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Called when the mode ends for any reason. It restores the normal list, and clearing
		// _actionMode lets a later long press start a new mode.
		deleteMode(false);
		_actionMode = null;
	}

	private void loadMedicines() {
		// Parallel to the to array: name fills text1, DETAIL_CAT fills text2, and current_quantity
		// is bound twice so the ViewBinder sees both the refill button and the quantity text.
		String[] columns = new String[] { "name",
				"DETAIL_CAT", "current_quantity",
				"current_quantity" };
		int[] to = new int[] { android.R.id.text1, android.R.id.text2,
				R.id.btnRefill, R.id.tvCurrentQuantity };

		// The first call creates the loader and later calls restart it. A mode switch therefore
		// re-queries, and onLoadFinished fills the adapter that was just built below.
		Loader<Cursor> loader = getLoaderManager().getLoader(
				MEDICINES_LOADER_ID);
		if (loader == null) {

			getLoaderManager().initLoader(MEDICINES_LOADER_ID, null, this);
		} else {
			getLoaderManager().restartLoader(MEDICINES_LOADER_ID, null, this);
		}
		if (_deleteMode) {
			// The platform multiple-choice row holds only text1 of the mapped views, so delete
			// mode shows just the name with a checkbox.
			_adapter = new SimpleCursorAdapter(getActivity(),
					android.R.layout.simple_list_item_multiple_choice, null,
					columns, to, 0);
			lvListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			lvListView.setAdapter(_adapter);
		} else {
			_adapter = new SimpleCursorAdapter(getActivity(),
					R.layout.medicine_list_item, null, columns, to, 0);

			lvListView.setAdapter(_adapter);
			// The refill button is only shown when the stock is below the minimum level
			_adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

				@Override
				public boolean setViewValue(View view, Cursor cursor,
						int columnIndex) {
					boolean handled = true;
					// The button is matched by type before the column check, because it is also
					// mapped to current_quantity. Its tag stores the row position for refillClick.
					// It is shown only when current < minimum: 3 against 5 shows it, and 5 against
					// 5 hides it.
					if (view instanceof Button) {
						Button btnRefill = (Button) view;
						btnRefill.setTag(cursor.getPosition());
						double currentQty = cursor
								.getDouble(cursor
										.getColumnIndex("current_quantity"));
						double minimumLevel = cursor
								.getDouble(cursor
										.getColumnIndex("minimum_level"));
						btnRefill.setOnClickListener(refillClick);
						if (currentQty < minimumLevel) {
							btnRefill.setVisibility(View.VISIBLE);
						} else {
							btnRefill.setVisibility(View.GONE);
						}
					} else if (columnIndex == cursor
							.getColumnIndex("current_quantity")) {
						// Builds the quantity text from the formatted string, for example current
						// 2.5 with unit "tablets" gives "2.5" and "tablets"; Double.toString
						// renders 3 as "3.0".
						String unit = cursor
								.getString(cursor
										.getColumnIndex("UNIT_NAME"));
						double currentQty = cursor
								.getDouble(cursor
										.getColumnIndex("current_quantity"));

						TextView tvCurrentQuantity = (TextView) view;
						tvCurrentQuantity
								.setText(String.format(
										getString(R.string.current_quantity_med),
										Double.toString(currentQty), unit));
					} else {
						// Returning false lets SimpleCursorAdapter bind the plain column text
						// itself.
						handled = false;
					}
					return handled;
				}
			});

		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The query joins medicine to unit on unit_id, keeps rows where deleted = 0 and sorts by
		// name. The _id alias is the column CursorAdapter requires. DETAIL_CAT joins how_much, the
		// unit name and a localized meal label for when_to_take codes 1, 2, 0 and 3. For example
		// 2, "tablets" and code 2 give "2 tablets, " plus the after-meals string. Any other code
		// makes the CASE NULL, so SQLite's || makes the whole DETAIL_CAT NULL.
		return new CursorLoader(
				getActivity(),
				Table.PATH_RAW_QUERY_URI,
				null,
				String.format(
						"SELECT "
								+ "a._ID AS %s, "
								+ "a.%s AS %s,"
								+ "a.%s AS %s,"
								+ "a.%s AS %s, "
								+ "b.%s AS %s, "
								+ "(a.%s || ' ' || b.%s ||', '|| "
								+ "(CASE "
								+ "WHEN a.%s = 1 THEN '%s' "
								+ "WHEN a.%s = 2 THEN '%s' "
								+ "WHEN a.%s = 0 THEN '%s' "
								+ "WHEN a.%s = 3 THEN '%s' "
								+ "END)) AS DETAIL_CAT "
								+ "FROM %s AS a, %s AS b "
								+ "WHERE a.%s = b.%s "
								+ "AND a.%s = 0 " + "ORDER BY a.%s",
						"_id",
						"name",
						"name",
						"current_quantity",
						"current_quantity",
						"minimum_level",
						"minimum_level",
						"name",
						"UNIT_NAME",
						"how_much",
						"name",
						"when_to_take",
						getString(R.string.between_meals),
						"when_to_take",
						getString(R.string.after_meals),
						"when_to_take",
						getString(R.string.before_meals),
						"when_to_take",
						getString(R.string.none),
						"medicine",
						"unit",
						"unit_id",
						"_id",
						"deleted",
						"name"),
				null, null);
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
	 * The parameter shadows the field; the list is rebuilt at once to match the new mode.
	 */
	public void deleteMode(boolean _deleteMode) {
		this._deleteMode = _deleteMode;
		loadMedicines();
	}

	/**
	 * One listener shared by all refill buttons. It reads the position from the button's tag and
	 * takes that row from whichever adapter the list holds now.
	 */
	private View.OnClickListener refillClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Integer position = (Integer) ((Button) v).getTag();
			Cursor cursor = (Cursor) lvListView.getAdapter().getItem(position);

			RefillDialogFragment.launchDialog(
					(ActivityBase) MedicinesFragment.this.getActivity(),
					cursor.getLong(cursor.getColumnIndex("_id")),
					cursor.getString(cursor
							.getColumnIndex("name")), 
							cursor.getString(cursor
							.getColumnIndex("DETAIL_CAT")));
		}
	};

	@Override
	public void run(int operationType) {
		// Iterates the ids captured in onPreExecute; an empty selection makes no updates. Each row
		// is addressed by appending its id to the Medicine URI, so id 7 gives CONTENT_URI/7.
		for (long id : _checkedIds) {
			_resolver.update(
					Uri.withAppendedPath(Table.Medicine.CONTENT_URI,
							Long.toString(id)),
					Table.createValues(1), null,
					null);
		}
	}

	@Override
	public void onPreExecute(int operationType) {
		_checkedIds = lvListView.getCheckedItemIds();
		_resolver = getActivity().getContentResolver();
	}

	@Override
	public void onRunCompleted(int operationType) {
		// finish() leads to onDestroyActionMode, which calls deleteMode(false) again and clears
		// _actionMode.
		if (_deleteMode) {
			deleteMode(false);
			if (_actionMode != null) {
				_actionMode.finish();
			}
		}
	}

	@Override
	public void onDestroy() {
		// Detaching keeps a task still running from calling back into this destroyed fragment.
		if (_task != null) {
			_task.setRun(null);
		}
		super.onDestroy();
	}

}
