/*
 * Hosts the doctor list screen with up navigation and the doctors title. Its menu item opens
 * DoctorActivity through the one-argument launcher. Any other item goes to the base class.
 */
package com.elrivo.rxreminder.doctor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.elrivo.commons.ActivityBase;
import com.elrivo.rxreminder.R;

public class DoctorsActivity extends ActivityBase {
	private ActionBar _actionBar;

	public static void launchActivity(Context context) {
		Intent doctorIntent = new Intent(context, DoctorsActivity.class);
		context.startActivity(doctorIntent);
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView(R.layout.doctors_activity_screen);
		_actionBar = getSupportActionBar();
		_actionBar.setDisplayHomeAsUpEnabled(true);
		_actionBar.setDisplayUseLogoEnabled(false);
		_actionBar.setTitle(R.string.doctors);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.doctors, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.menu_doctors_add_doctor:
				// No extras are sent, so DoctorActivity shows its add title.
				DoctorActivity.launchActivity(this);
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
}
