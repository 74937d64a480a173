package com.elrivo.rxreminder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.elrivo.commons.ActivityBase;

/**
 * Hosts the reminder editor. ReminderDetailFragment reads the ID and EDIT extras from this
 * activity's intent; a launch without extras is a new reminder.
 */
public class ReminderDetailActivity extends ActivityBase {

	public static final String ID = "com.elrivo.rxreminder.ReminderDetailActivity.ID";
	public static final String EDIT = "com.elrivo.rxreminder.ReminderDetailActivity.EDIT";

	private ActionBar _actionBar;

	public static void launchActivity(Activity activity, long reminderId, boolean edit) {
		Intent intent = new Intent(activity, ReminderDetailActivity.class);
		intent.putExtra(ID, reminderId);
		intent.putExtra(EDIT, edit);
		activity.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reminder_detail_activity_screen);

		_actionBar = getSupportActionBar();
		_actionBar.setDisplayHomeAsUpEnabled(true);
		_actionBar.setDisplayUseLogoEnabled(false);
		_actionBar.setTitle(R.string.reminder_details);
	}
}
