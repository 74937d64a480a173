/*
 * Shows every refill, newest first, from a raw SQL CursorLoader. Each row pairs a text such as "30
 * tablets of Aspirin" with the refill's local date formatted day-month-year. loadRefillLog creates
 * the loader and a two-line adapter, and the loader callbacks swap cursors into that adapter.
 */
package com.elrivo.rxreminder.medicine;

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

import com.elrivo.commons.FragmentBase;
import com.elrivo.rxreminder.R;
import com.elrivo.rxreminder.contentprovider.Table;

public class RefillLogFragment extends FragmentBase implements
		LoaderManager.LoaderCallbacks<Cursor> {
	private ListView lvListView;
	private SimpleCursorAdapter _adapter;
	private static final int REFILL_LOG_LOADER_ID = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.list_view_layout, container, false);
		lvListView = (ListView) v.findViewById(R.id.lvListView);
		((TextView) v.findViewById(android.R.id.empty))
				.setText(R.string.no_refills);
		lvListView.setEmptyView(v.findViewById(android.R.id.empty));
		// Creates the loader if absent and otherwise restarts it, so a recreated view re-queries
		// into its new adapter.
		loadRefillLog();
		return v;
	}

	private void loadRefillLog() {
		// DETAIL goes into the first line and the formatted date_time into the second.
		String[] columns = new String[] { "DETAIL", "date_time" };
		int[] to = new int[] { android.R.id.text1, android.R.id.text2 };

		Loader<Cursor> loader = getLoaderManager().getLoader(
				REFILL_LOG_LOADER_ID);
		if (loader == null) {

			getLoaderManager().initLoader(REFILL_LOG_LOADER_ID, null, this);
		} else {
			getLoaderManager().restartLoader(REFILL_LOG_LOADER_ID, null, this);
		}

		_adapter = new SimpleCursorAdapter(getActivity(),
				android.R.layout.simple_list_item_2, null, columns, to, 0);
		lvListView.setAdapter(_adapter);

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The query joins refill to medicine on medicine_id and medicine to unit on unit_id. The
		// doubled %% marks survive String.format as single % for strftime. date_time is stored in
		// milliseconds, so it is divided by 1000 for 'unixepoch' and shifted to local time. ORDER
		// BY a.date_time sorts on the raw millisecond column, not on the formatted text, so the
		// order stays chronological.
		return new CursorLoader(getActivity(),
				Table.PATH_RAW_QUERY_URI, null, String.format(
						"SELECT "
								+ "a._ID AS %s, "
								+ "a.%s AS %s, "
								+ "strftime('%%d-%%m-%%Y', datetime(a.%s/1000,'unixepoch','localtime')) AS %s, "
								+ "(a.%s || ' ' || c.%s || ' of ' || b.%s) AS 'DETAIL' FROM %s AS a, "
								+ "%s AS b, %s AS c "
								+ "WHERE a.%s = b.%s "
								+ "AND b.%s = c.%s ORDER BY a.%s DESC",
						"_id",
						"quantity",
						"quantity",
						"date_time",
						"date_time",
						"quantity",
						"name",
						"name",
						"refill",
						"medicine",
						"unit",
						"medicine_id",
						"_id",
						"unit_id",
						"_id",
						"date_time"),
				null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The loader owns the cursor, so the adapter only swaps it in.
		_adapter.swapCursor(data);

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		_adapter.swapCursor(null);

	}
}
