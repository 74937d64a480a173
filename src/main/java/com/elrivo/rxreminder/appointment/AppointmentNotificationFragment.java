/*
 * Lists the appointments whose ids arrive in the hosting activity's intent. Each row shows the
 * doctor's name and the formatted appointment time. onCreateView records when the list was opened
 * and joins the ids into the comma-separated _ids string. It then calls startLoaders, so _ids is
 * already filled when onCreateLoader builds its IN filter. The loader's cursor reaches the list
 * through the adapter's swapCursor, and tapping a row opens AppointmentDialogFragment for that
 * row's _id.
 */
package com.elrivo.rxreminder.appointment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrivo.commons.FragmentBase;
import com.elrivo.commons.utility.U;
import com.elrivo.rxreminder.R;
import com.elrivo.rxreminder.commons.Preferences;
import com.elrivo.rxreminder.contentprovider.Table;

import java.util.Calendar;

public class AppointmentNotificationFragment extends FragmentBase implements LoaderManager.LoaderCallbacks<Cursor> {

	private final static String CLASS_NAME = AppointmentNotificationFragment.class.getName();
	/**
	 * Loader ids are scoped to this fragment's LoaderManager, so this id cannot clash with loaders
	 * of other fragments.
	 */
	private final static int APPOINTMENTS_LOADER_ID = 1;

	private ListView lvInstances;
	private SimpleCursorAdapter _adapter;
	private Preferences _p;
	/**
	 * Spliced verbatim into the SQL IN clause; it must be assigned before startLoaders runs,
	 * because onCreateLoader reads it.
	 */
	private String _ids = "";


	/**
	 * Stores the ids in the fragment arguments under the same key that onCreateView looks up in
	 * the activity's intent extras.
	 */
	public static AppointmentNotificationFragment newInstance(long[] ids) {
		Bundle args = new Bundle();
		args.putLongArray("com.elrivo.rxreminder.appointment.AppointmentNotificationActivity.IDS", ids);
		AppointmentNotificationFragment f = new AppointmentNotificationFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.list_view_layout, container, false);

		lvInstances = (ListView) v.findViewById(R.id.lvListView);
		lvInstances.setEmptyView(v.findViewById(android.R.id.empty));

		// Created here, before startLoaders, because the view binder reads TIME_FORMAT from it
		// each time a row is bound.
		_p = new Preferences(getActivity());
		// Record the time at which the list was opened.
		_p.setLong("LAST_APPOINTMENT_NOTIFICATION_OPENED_TIME", Calendar.getInstance().getTimeInMillis());

		// Requires the activity's intent to carry extras holding a long array under this key;
		// otherwise ids.length fails below.
		long[] ids = (long[]) getActivity().getIntent().getExtras()
				.get("com.elrivo.rxreminder.appointment.AppointmentNotificationActivity.IDS");
		StringBuilder idsBuilder = new StringBuilder();

		// A comma is appended only between entries, so {4, 9, 12} becomes "4,9,12".
		for (int i = 0; i < ids.length; i++) {
			idsBuilder.append(ids[i]);
			if (i != ids.length - 1)
				idsBuilder.append(',');
		}

		_ids = idsBuilder.toString();

		lvInstances.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemAtPosition returns the adapter's cursor already moved to that row, so the
				// _id read next belongs to the tapped appointment.
				Cursor item = (Cursor) lvInstances.getItemAtPosition(position);
				AppointmentDialogFragment instance = 
						AppointmentDialogFragment.newInstance(item.getLong(item.getColumnIndex("_id")), false);
				showDialog(instance, "Dialog");
			}
		});

		startLoaders();

		return v;
	}

	private void startLoaders() {

		Log.i(CLASS_NAME, "Starting loaders to load appointments.");

		String[] from = new String[] { "name", "date_time" };
		int[] to = new int[] { android.R.id.text1, android.R.id.text2 };

		// If a loader with this id already exists, for example when the view is recreated,
		// restartLoader reruns the query with the current _ids. Otherwise initLoader creates it.
		Loader<Cursor> loader = getLoaderManager().getLoader(APPOINTMENTS_LOADER_ID);

		if (loader == null)
			getLoaderManager().initLoader(APPOINTMENTS_LOADER_ID, null, this);
		else
			getLoaderManager().restartLoader(APPOINTMENTS_LOADER_ID, null, this);

		// The adapter starts with no cursor; onLoadFinished swaps in the loader's result.
		_adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null, from, to, 0);		
		// Only the date_time column is handled here; returning false for name lets
		// SimpleCursorAdapter bind it as plain text.
		_adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

				boolean result = false;

				if (cursor.getColumnIndex("date_time") == columnIndex) {
					TextView tv = (TextView) view;
					// The stored value is read as epoch milliseconds and formatted according to
					// the TIME_FORMAT preference.
					tv.setText(U.getFormattedDateTime(cursor.getLong(columnIndex), _p.getBoolean("TIME_FORMAT")));
					result = true;
				}

				return result;
			}
		});
		lvInstances.setAdapter(_adapter);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// Expands to SELECT a._id, a.notes, a.date_time, b.name FROM appointment AS a, doctor AS b
		// WHERE a.doctor_id = b._id AND a._id IN (4,9,12) ORDER BY a.date_time. The _id alias is
		// required because cursor adapters look rows up by that column.
		String query = String.format("SELECT a.%s AS %s, a.%s AS %s, a.%s AS %s, b.%s AS %s FROM %s AS a, %s AS b " +
				"WHERE a.%s = b.%s AND a.%s IN (%s) ORDER BY a.%s",

				"_id", "_id",
				"notes", "notes",
				"date_time", "date_time",

				"name", "name",

				"appointment", "doctor",

				"doctor_id", "_id",

				"_id", _ids,

				"date_time");

		// The raw SQL travels as the selection argument of a query on PATH_RAW_QUERY_URI, with no
		// projection or selection arguments.
		return new CursorLoader(getActivity(), Table.PATH_RAW_QUERY_URI, null, query, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor does not close the previous cursor; the loader owns and closes its cursors.
		_adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader releases its cursor.
		_adapter.swapCursor(null);
	}
}
