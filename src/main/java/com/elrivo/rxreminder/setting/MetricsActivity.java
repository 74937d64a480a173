/*
 * Screen listing all metrics, with an action bar item that opens MetricActivity to create a new
 * one. The list itself comes from the layout.
 */
package com.elrivo.rxreminder.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.elrivo.commons.ActivityBase;
import com.elrivo.rxreminder.R;

public class MetricsActivity extends ActivityBase {

	/**
	 * Takes any Context, so callers outside an activity can open this screen. No extras are sent.
	 */
	public static void launchActivity(Context context) {
		// Launch The Screen
		Intent unitsIntent = new Intent(context, MetricsActivity.class);
		context.startActivity(unitsIntent);
	}
	
	/*
	 * Member Variables
	 */
	// Menu
	private ActionBar _actionBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.metrics_activity_screen);

		// Enable Up Navigation
		_actionBar = getSupportActionBar();
		_actionBar.setDisplayHomeAsUpEnabled(true);
		_actionBar.setDisplayUseLogoEnabled(false);
		_actionBar.setTitle(R.string.metrics);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the units menu, so the add action is the menu_units_add_unit item handled
		// below.
		getSupportMenuInflater().inflate(R.menu.units, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;

		switch (item.getItemId()) {
			case R.id.menu_units_add_unit:
				// Launch The Screen
				Intent intent = new Intent(this, MetricActivity.class);
				// MetricActivity receives no extras, so it takes the new-metric path.
				startActivity(intent);
				break;

			default:
				consumed = super.onOptionsItemSelected(item);
		}

		return consumed;
	}
}
