/*
 * Hosts the screen for adding or editing an appointment. Static launchers build an intent,
 * optionally with an edit flag and an appointment id, and start it. onCreate inflates the layout
 * and sets the action bar title from that flag. AppointmentFragment reads the same EDIT and ID
 * extras from this activity's intent to decide whether to load an existing record.
 */
package com.elrivo.rxreminder.appointment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.elrivo.commons.ActivityBase;
import com.elrivo.rxreminder.R;

public class AppointmentActivity extends ActivityBase {
	
	/**
	 * Extra key for the appointment row id. AppointmentFragment reads it only when EDIT is true.
	 */
	public static final String ID = "com.elrivo.rxreminder.appointment.AppointmentActivity.ID";
	public static final String EDIT = "com.elrivo.rxreminder.appointment.AppointmentActivity.EDIT";

	private ActionBar _actionBar;

	
	/**
	 * Launch this activity
	 * 
	 * @param context
	 */
	public static void launchActivity(Context context) {
		Intent i = new Intent(context, AppointmentActivity.class);
		context.startActivity(i);
	}

	
	/**
	 * Launch this activity
	 * 
	 * @param context
	 */
	public static void launchActivity(Context context, boolean edit, long id) {
		Intent i = new Intent(context, AppointmentActivity.class);
		i.putExtra(EDIT, edit);
		i.putExtra(ID, id);
		context.startActivity(i);
	}

	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appointment_activity_screen);

        _actionBar = getSupportActionBar();
        _actionBar.setDisplayHomeAsUpEnabled(true);
        _actionBar.setDisplayUseLogoEnabled(false);
        // A plain launch carries no extras, so the null check keeps getBoolean from running on
        // null. Such a launch gets the add title.
        if(getIntent().getExtras() != null && getIntent().getExtras().getBoolean(EDIT))
        	_actionBar.setTitle(R.string.edit_appointment);
        else _actionBar.setTitle(R.string.add_appointment);
	}
}
