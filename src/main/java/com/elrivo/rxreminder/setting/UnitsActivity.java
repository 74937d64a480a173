package com.elrivo.rxreminder.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.elrivo.commons.ActivityBase;
import com.elrivo.commons.utility.T;
import com.elrivo.commons.utility.V;
import com.elrivo.rxreminder.R;
import com.elrivo.rxreminder.contentprovider.Table;

/**
 * Lists every unit except id 1 ("-"). The menu adds a unit and a tap renames one, in a dialog. A
 * long press enters an action mode in which the checked units are deleted and their medicines move
 * to unit 1.
 */
public class UnitsActivity extends ActivityBase implements LoaderManager.LoaderCallbacks<Cursor>, ActionMode.Callback {

	public static void launchActivity(Activity parent) {
		parent.startActivity(new Intent(parent, UnitsActivity.class));
	}

	private ListView lvListView;
	private SimpleCursorAdapter _adapter;
	private ActionMode _actionMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view_layout);

		// Enable Up Navigation
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setTitle(R.string.units);

		lvListView = (ListView) findViewById(R.id.lvListView);
		((TextView) findViewById(android.R.id.empty)).setText(R.string.units_none);
		lvListView.setEmptyView(findViewById(android.R.id.empty));
		lvListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {
				if (_actionMode == null) {
					_actionMode = startActionMode(UnitsActivity.this);
					setAdapter(true);
				}
				return true;
			}
		});
		lvListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// In the action mode a tap only checks the unit
				if (_actionMode == null) {
					Cursor item = (Cursor) lvListView.getItemAtPosition(position);
					showUnitDialog(id, item.getString(item.getColumnIndex("name")));
				}
			}
		});

		setAdapter(false);
		getSupportLoaderManager().initLoader(0, null, this);
	}

	/**
	 * Checkable rows in the action mode, plain rows otherwise; the loaded cursor is kept.
	 */
	private void setAdapter(boolean deleteMode) {
		_adapter = new SimpleCursorAdapter(this, deleteMode ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_1,
				_adapter == null ? null : _adapter.getCursor(), new String[] { "name" }, new int[] { android.R.id.text1 }, 0);
		lvListView.setChoiceMode(deleteMode ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
		lvListView.setAdapter(_adapter);
	}

	/**
	 * Adds a unit when id is 0, else renames unit id. An empty name is refused.
	 */
	private void showUnitDialog(final long id, String name) {
		final EditText etName = new EditText(this);
		etName.setText(name);
		new AlertDialog.Builder(this).setTitle(id == 0 ? R.string.units_new_unit : R.string.units_edit_unit).setView(etName)
				.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (V.isTextEmpty(etName)) {
							T.s(UnitsActivity.this, R.string.message_name_missing);
						} else if (id == 0) {
							getContentResolver().insert(Table.Unit.CONTENT_URI, Table.Unit.createValues(etName.getText().toString()));
						} else {
							getContentResolver().update(Uri.withAppendedPath(Table.Unit.CONTENT_URI, Long.toString(id)), Table.Unit.createValues(etName.getText().toString()), null, null);
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.units, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.menu_units_add_unit) {
			return super.onOptionsItemSelected(item);
		}
		showUnitDialog(0, "");
		return true;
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
		// contextual_delete: the medicines of each checked unit move to unit 1, then the unit goes
		for (long id : lvListView.getCheckedItemIds()) {
			getContentResolver().update(Table.Medicine.CONTENT_URI, Table.Medicine.createValues(1l), String.format("%s=?", Table.Medicine.UNIT_ID),
					new String[] { Long.toString(id) });
			getContentResolver().delete(Uri.withAppendedPath(Table.Unit.CONTENT_URI, Long.toString(id)), null, null);
		}
		mode.finish();
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		_actionMode = null;
		setAdapter(false);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(this, Table.Unit.CONTENT_URI, new String[] { "_id", "name" }, String.format("%s!=?", "_id"), new String[] { "1" }, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		_adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		_adapter.swapCursor(null);
	}
}
