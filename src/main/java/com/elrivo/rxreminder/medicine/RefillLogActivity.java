/*
 * Hosts the refill-log layout with an up affordance, no logo and the refill-log title.
 */
package com.elrivo.rxreminder.medicine;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.elrivo.commons.ActivityBase;
import com.elrivo.rxreminder.R;

public class RefillLogActivity extends ActivityBase {
	private ActionBar _actionBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.refill_log_activity_screen);
		_actionBar = getSupportActionBar();
		_actionBar.setDisplayHomeAsUpEnabled(true);
		_actionBar.setDisplayUseLogoEnabled(false);
		_actionBar.setTitle(R.string.refill_log);
	}
}
