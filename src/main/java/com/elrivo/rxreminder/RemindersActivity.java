/*
 * Screen that lists reminders: onCreate sets the layout and an action bar with up navigation and
 * the reminders title, and the options menu adds an entry that opens ReminderDetailActivity with
 * no extras. launchActivity is the entry point for other activities; its DELETE flag is only put
 * into the intent here and is read by RemindersFragment to open the list in delete mode.
 */
package com.elrivo.rxreminder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.elrivo.commons.ActivityBase;

public class RemindersActivity extends ActivityBase {
		
	private ActionBar _actionBar;
	public static final String DELETE = "com.elrivo.rxreminder.RemindersActivity" +
			".DELETE";

	/**
	 * Callers pass true for deleteMode to open the list ready for choosing reminders to delete.
	 */
	public static void launchActivity(Activity activity, boolean deleteMode) {
        Intent intent = new Intent(activity, RemindersActivity.class);
        intent.putExtra(DELETE, deleteMode);
        activity.startActivity(intent);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reminders_activity_screen);
		_actionBar = getSupportActionBar();
		_actionBar.setDisplayHomeAsUpEnabled(true);
		_actionBar.setDisplayUseLogoEnabled(false);
		_actionBar.setTitle(R.string.reminders);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.reminders, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		
		switch (item.getItemId()) {		
		case R.id.menu_reminders_add_reminder:
            Intent intent = new Intent(this, ReminderDetailActivity.class);
            startActivity(intent);
            break;
		default:
			retValue = super.onOptionsItemSelected(item);
			break;
		
		}
		
		return retValue;
	}
}
