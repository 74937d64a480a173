/*
 * Screen titled with the patients string that shows the patients layout and an options menu whose
 * add item opens PatientActivity with no extras, so that screen starts a new patient.
 */
package com.elrivo.rxreminder.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.elrivo.commons.ActivityBase;
import com.elrivo.rxreminder.R;

public class PatientsActivity extends ActivityBase {
	public static void launchActivity(Context context) {
		Intent patientIntent = new Intent(context, PatientsActivity.class);
		context.startActivity(patientIntent);
	}

	private ActionBar _actionBar;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.patients_activity_screen);
		_actionBar = getSupportActionBar();
		_actionBar.setDisplayHomeAsUpEnabled(true);
		_actionBar.setDisplayUseLogoEnabled(false);
		_actionBar.setTitle(R.string.patients);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.patients, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.menu_patients_add_patient:
			// No EDIT extra is put here, unlike launchActivity, so PatientActivity keeps _edit
			// false.
			Intent intent = new Intent(this, PatientActivity.class);
			startActivity(intent);
			handled = true;
			break;
		default:
			// Other items, including the home button, go to the base class.
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

}
