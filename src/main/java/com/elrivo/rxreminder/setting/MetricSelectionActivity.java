/*
 * Hosts the multi-select metric picker under an up-enabled action bar titled "metrics".
 */
package com.elrivo.rxreminder.setting;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.elrivo.commons.ActivityBase;
import com.elrivo.rxreminder.R;

public class MetricSelectionActivity extends ActivityBase {

	/**
	 * Extra key used both for the pre-checked IDs read from the launching intent and for the
	 * checked IDs returned as the result.
	 */
	public static final String METRICS = "com.elrivo.rxreminder.MetricSelectionActivity.METRICS";

	/*
	 * Member Variables
	 */
	// Menu
	private ActionBar _actionBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.metric_selection_activity_screen);

		// Enable Up Navigation
		_actionBar = getSupportActionBar();
		_actionBar.setDisplayHomeAsUpEnabled(true);
		_actionBar.setDisplayUseLogoEnabled(false);
		_actionBar.setTitle(R.string.metrics);
	}
}
