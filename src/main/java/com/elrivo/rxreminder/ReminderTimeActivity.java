/*
 * Hosts the reminder-time screen: onCreate inflates its layout and sets the action bar to show the
 * up affordance, no logo and the reminder details title. The public constants are intent extra
 * keys namespaced by the class name; no code here reads them.
 */
package com.elrivo.rxreminder;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.elrivo.commons.ActivityBase;

public class ReminderTimeActivity extends ActivityBase {
	public static final String START_DATE = "com.elrivo.rxreminder.ReminderTimeActivity.START_DATE";
	public static final String END_DATE = "com.elrivo.rxreminder.ReminderTimeActivity.END_DATE";
	public static final String FREQUENCY = "com.elrivo.rxreminder.ReminderTimeActivity.FREQUENCY";
	public static final String MULTIPLIER = "com.elrivo.rxreminder.ReminderTimeActivity.MULTIPLIER";
	public static final String TIME = "com.elrivo.rxreminder.ReminderTimeActivity.TIME";
	private ActionBar _actionBar;
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.reminder_time_activity_screen);
		
		_actionBar = getSupportActionBar();
		_actionBar.setDisplayHomeAsUpEnabled(true);
		_actionBar.setDisplayUseLogoEnabled(false);
		_actionBar.setTitle(R.string.reminder_details);
	}
}
