/*
 * Hosts the appointments screen and sets its layout and action bar title. It can be started
 * plainly or with the DELETE extra. AppointmentsFragment reads that extra to open directly in
 * selection-for-delete mode. The options menu adds an item that opens AppointmentActivity to add
 * an appointment.
 */
package com.elrivo.rxreminder.appointment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.elrivo.commons.ActivityBase;
import com.elrivo.rxreminder.R;

public class AppointmentsActivity extends ActivityBase {
	
	/**
	 * AppointmentsFragment reads this key; true starts the list in delete action mode and finishes
	 * the activity when that mode ends.
	 */
	public static final String DELETE = "com.elrivo.rxreminder.appointment.AppointmentsActivity.DELETE";
	
	private ActionBar _actionBar;
	
	/**
	 * Starts the activity with no extras, so the fragment's null check on getExtras skips delete
	 * mode.
	 */
	public static void launchActivity(Context context) {
		Intent intent = new Intent(context, AppointmentsActivity.class);
		context.startActivity(intent);
	}
	
	public static void launchActivity(Context context, boolean delete) {
		Intent intent = new Intent(context, AppointmentsActivity.class);
		intent.putExtra(DELETE, delete);
		context.startActivity(intent);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appointments_activity_screen);
        this._actionBar = getSupportActionBar();
        this._actionBar.setTitle(R.string.appointments);
        this._actionBar.setDisplayHomeAsUpEnabled(true);
        this._actionBar.setDisplayUseLogoEnabled(false);
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		
		getSupportMenuInflater().inflate(R.menu.appointments, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result = false;
		
		switch (item.getItemId()) {
			case R.id.menu_appointments_add_appointment:
				
				AppointmentActivity.launchActivity(this);
				result = true;
				break;
				
			default:
				// Items not handled here go to the base class, and its return value becomes the
				// result.
				result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
}
