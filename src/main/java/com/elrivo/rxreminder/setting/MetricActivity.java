/*
 * Lets the user create a metric or rename an existing one, then saves it through the metric
 * content provider. launchActivity packs the edit flag, id and name into the intent, and onCreate
 * reads them back to choose between the edit and new paths. Tapping save starts a progress task,
 * which calls back into run to update or insert the row, then into onRunCompleted to confirm and
 * close. The fields _edit, _id and _saveUri carry state from onCreate and run through to
 * onRunCompleted.
 */
package com.elrivo.rxreminder.setting;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.elrivo.commons.ActivityBase;
import com.elrivo.commons.GenericAsyncTaskRun;
import com.elrivo.commons.GenericProgressAsyncTask;
import com.elrivo.commons.utility.T;
import com.elrivo.commons.utility.V;
import com.elrivo.rxreminder.R;
import com.elrivo.rxreminder.commons.Token;
import com.elrivo.rxreminder.contentprovider.Table;

public class MetricActivity extends ActivityBase implements GenericAsyncTaskRun {

	/**
	 * Intent extra keys read back in onCreate; the class name in the key strings keeps them apart
	 * from other activities' extras.
	 */
	public static final String EDIT = "com.elrivo.rxreminder.MetricActivity.EDIT";
	public static final String ID = "com.elrivo.rxreminder.MetricActivity.ID";
	public static final String NAME = "com.elrivo.rxreminder.MetricActivity.NAME";

	/**
	 * When edit is false, the id and name extras are still sent but never read, because onCreate
	 * only reads them on the edit path.
	 */
	public static void launchActivity(Activity parent, boolean edit, long id, String name) {
		Intent metricActivity = new Intent(parent, MetricActivity.class);
		
		metricActivity.putExtra(EDIT, edit);
		metricActivity.putExtra(ID, id);
		metricActivity.putExtra(NAME, name);

		parent.startActivity(metricActivity);
	}

	/*
	 * Member Variables
	 */
	// Views
	private EditText etName;

	// Menu
	private ActionBar _actionBar;

	// Variables
	private String _name;
	private boolean _edit;
	private long _id;

	// Threads
	private GenericProgressAsyncTask _save;

	// Return
	private Uri _saveUri;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.metric_activity_screen);

		// Enable Up Navigation
		_actionBar = getSupportActionBar();
		_actionBar.setDisplayHomeAsUpEnabled(true);
		_actionBar.setDisplayUseLogoEnabled(false);

		// Initialise Views
		etName = (EditText) findViewById(R.id.etName);

		// Set The Thread
		if (_save != null) {
			// Reattaches this activity as the callback target of a save task it still holds, so
			// the task's callbacks reach a live instance.
			_save.setRun(this);
		}

		// Check To See If We're Editing A Current Metric
		if (getIntent().getExtras() != null) {
			// This assigns _edit and tests it in one step. A missing EDIT extra reads as false, so
			// a caller that sends no extras, such as MetricsActivity, gets the new-metric path.
			if (_edit = getIntent().getExtras().getBoolean(EDIT)) {
				// Set The Title
				_actionBar.setTitle(R.string.edit_metric);

				// Load The Metric
				_id = getIntent().getExtras().getLong(ID);
				_name = getIntent().getExtras().getString(NAME);

				etName.setText(_name);
			} else {
				// Set The Title
				_actionBar.setTitle(R.string.new_metric);
			}
		} else {
			// Set The Title
			_actionBar.setTitle(R.string.new_metric);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.item_save_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;

		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
				
			case R.id.menu_dialog_save:
				if (V.isTextEmpty(etName)) {
					T.s(this, R.string.message_name_missing);
				} else {
					// The progress task takes this activity both as the context for its dialog and
					// as the GenericAsyncTaskRun whose run and onRunCompleted it calls.
					_save = new GenericProgressAsyncTask(this, this, // Context to show progress and run
							getString(R.string.message_saving), // Dialog message
							Token.SAVE);
					_save.execute((Void[]) null);
				}
				break;

			default:
				consumed = super.onOptionsItemSelected(item);
		}

		return consumed;
	}

	@Override
	public void onDestroy() {
		if (_save != null) {
			_save.setRun(null);
		}

		super.onDestroy();
	}

	@Override
	public void run(int token) {
		if (_edit) {
			// Edit path: the row id is appended to the content URI, for example id 12 targets
			// CONTENT_URI/12, and only that row's name is replaced.
			getContentResolver().update(Uri.withAppendedPath(Table.Metric.CONTENT_URI, Long.toString(_id)), Table.Metric.createValues(etName.getText().toString()), null, null);
		} else {
			// Insert path: the returned URI is kept so onRunCompleted can tell whether the insert
			// produced a row.
			_saveUri = getContentResolver().insert(Table.Metric.CONTENT_URI, Table.Metric.createValues(etName.getText().toString()));
		}
	}

	@Override
	public void onRunCompleted(int token) {
		// An edit always confirms and closes. A new metric closes only if the insert returned a
		// URI; otherwise the screen stays open with the entered name.
		if (_edit || (_saveUri != null)) {
			T.s(this, R.string.message_metric_saved);
			finish();
		}
	}

	@Override
	public void onPreExecute(int token) {

	}
}
