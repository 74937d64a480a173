/*
 * Hosts the screen for adding or editing one doctor. The static launchers build the Intent, and
 * the three-argument launcher also adds the edit flag and doctor id as extras. onCreate sets the
 * layout and picks the action bar title from that flag.
 */
package com.elrivo.rxreminder.doctor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.elrivo.commons.ActivityBase;
import com.elrivo.rxreminder.R;

public class DoctorActivity extends ActivityBase {
	private ActionBar _actionBar;

	public static final String EDIT = "com.elrivo.rxreminder.DoctorActivity.EDIT";
	public static final String ID = "com.elrivo.rxreminder.DoctorActivity.ID";

	public static void launchActivity(Context context) {
		Intent intent = new Intent(context, DoctorActivity.class);
		context.startActivity(intent);
	}

	/**
	 * 
	 * @param context
	 * @param edit
	 * @param doctorId
	 */
	public static void launchActivity(Context context, boolean edit, long doctorId) {
		Intent intent = new Intent(context, DoctorActivity.class);
		intent.putExtra(EDIT, edit);
		intent.putExtra(ID, doctorId);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView(R.layout.doctor_activity_screen);
		_actionBar = getSupportActionBar();
		_actionBar.setDisplayHomeAsUpEnabled(true);
		_actionBar.setDisplayUseLogoEnabled(false);
		// The one-argument launcher adds no extras, so getExtras() can be null and is checked
		// first. A missing or false EDIT flag gives the add title.
		if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean(EDIT)) {
			_actionBar.setTitle(R.string.edit_doctor);
		} else {
			_actionBar.setTitle(R.string.add_doctor);
		}
	}
}
