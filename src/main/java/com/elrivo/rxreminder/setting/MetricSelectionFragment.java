/*
 * Shows every metric as a multi-select list and hands the checked row ids back to the caller as
 * the activity result. A CursorLoader queries the metric table, and onLoadFinished gives the
 * cursor to the adapter. It then checks the rows whose ids arrive in the host activity's intent
 * under METRICS. The accept menu item returns lvListView.getCheckedItemIds(), and the add item
 * opens MetricActivity with no extras, so it creates a new metric.
 */
package com.elrivo.rxreminder.setting;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.elrivo.commons.FragmentBase;
import com.elrivo.rxreminder.R;
import com.elrivo.rxreminder.contentprovider.Table;

public class MetricSelectionFragment extends FragmentBase implements LoaderManager.LoaderCallbacks<Cursor> {

	/*
	 * Member Variables
	 */
	// Views
	private ListView lvListView;

	// Adapter
	private SimpleCursorAdapter _adapter;

	/**
	 * Only one loader exists in this fragment, so any fixed id works as long as it stays the same
	 * between initLoader and the callbacks.
	 */
	private static final int METRICS_LOADER_ID = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.list_view_layout, container, false);

		// Initialise Views
		lvListView = (ListView) v.findViewById(R.id.lvListView);
		((TextView) v.findViewById(android.R.id.empty)).setText(R.string.no_metrics);
		// The empty view shows "no metrics" whenever the adapter has no rows, including before the
		// first cursor arrives.
		lvListView.setEmptyView(v.findViewById(android.R.id.empty));

		// Get The Metrics
		startLoaders();

		setHasOptionsMenu(true);

		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.metric_selection, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;

		switch (item.getItemId()) {

			case R.id.menu_metric_selection_add_metric:
				// Launch The Screen
				Intent intent = new Intent(getActivity(), MetricActivity.class);
				startActivity(intent);
				break;

			case R.id.menu_metric_selection_accept:
				// Return To The Previous Screen
				Intent result = new Intent();
				// getCheckedItemIds works here because a cursor adapter reports stable ids taken
				// from the _id column, so each value returned is a metric row id rather than a
				// list position.
				result.putExtra(MetricSelectionActivity.METRICS, lvListView.getCheckedItemIds());
				getActivity().setResult(Activity.RESULT_OK, result);
				getActivity().finish();
				break;

			default:
				consumed = super.onOptionsItemSelected(item);
		}

		return consumed;
	}

	private void startLoaders() {
		// Columns
		String[] from = new String[] { "name" };
		int[] to = new int[] { android.R.id.text1 };

		// Load The Metrics
		getLoaderManager().initLoader(METRICS_LOADER_ID, null, this);

		// The adapter starts with a null cursor and gets its rows only when onLoadFinished swaps
		// the loaded cursor in. The layout draws the checkbox that the multiple choice mode
		// toggles.
		_adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_multiple_choice, null, from, to, 0);

		// Allows Multiple Items To Be Selected
		lvListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		lvListView.setAdapter(_adapter);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The projection must include _id, because the cursor adapter and the checked-id lookup
		// both depend on that column.
		return new CursorLoader(getActivity(), // Context
				Table.Metric.CONTENT_URI, // Table
				new String[] { "_id", "name" }, // Columns
				null, // Selection
				null, // Selection Arguments
				null); // Sort Order
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		_adapter.swapCursor(data);

		// Get The Metrics That Should Be Checked
		long[] metrics = getActivity().getIntent().getLongArrayExtra(MetricSelectionActivity.METRICS);

		// Loop Through The Metrics
		if (metrics != null) {
			// Matching compares each requested id against every row. For example, with requested
			// ids {3, 7} and rows with ids 1, 3, 5, 7, positions 1 and 3 become checked. A
			// requested id with no matching row is skipped without effect.
			for (long metric : metrics) {
				// Loop Through The List View, Looking For The Metric
				for (int i = 0; i < lvListView.getCount(); i++) {
					// Get The Item
					Cursor cursor = (Cursor) lvListView.getItemAtPosition(i);

					// getItemAtPosition returns the adapter's shared cursor moved to row i, so the
					// id must be read before the next iteration moves it again.
					long id = cursor.getLong(cursor.getColumnIndex("_id"));

					if (id == metric) {
						// Check The Item
						lvListView.setItemChecked(i, true);

						// We Know This Will Be Unique, So We Don't Need To Continue
						break;
					}
				}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the cursor so the loader can close it safely.
		_adapter.swapCursor(null);
	}
}
