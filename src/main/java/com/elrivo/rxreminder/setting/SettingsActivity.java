package com.elrivo.rxreminder.setting;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.elrivo.commons.ActivityBase;
import com.elrivo.commons.utility.V;
import com.elrivo.rxreminder.R;
import com.elrivo.rxreminder.ReminderNotificationFragment;
import com.elrivo.rxreminder.alarm.ScheduleAlarm;
import com.elrivo.rxreminder.alarm.ScheduleAppointmentAlarm;
import com.elrivo.rxreminder.commons.Preferences;

/**
 * The settings: notifications on or off, their sound, the snooze time-out in minutes, 24-hour time,
 * the password and the PDF export. Each change is written to Preferences at once.
 */
public class SettingsActivity extends ActivityBase implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private static final int PICK_SOUND = 1;

	public static void launchActivity(Activity parent) {
		parent.startActivity(new Intent(parent, SettingsActivity.class));
	}

	private Preferences _preferences;
	private CheckBox chkNotifications;
	private EditText etSnoozeTimeOut;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity_screen);
		_preferences = new Preferences(this);

		// Enable Up Navigation
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setTitle(R.string.settings);

		// Show The Stored Values, Then Listen For Changes
		chkNotifications = (CheckBox) findViewById(R.id.chkNotifications);
		chkNotifications.setChecked(_preferences.getBoolean(Preferences.NOTIFICATION_ENABLED));
		chkNotifications.setOnCheckedChangeListener(this);
		CheckBox chk24Hour = (CheckBox) findViewById(R.id.chk24Hour);
		chk24Hour.setChecked(_preferences.getBoolean(Preferences.TIME_FORMAT));
		chk24Hour.setOnCheckedChangeListener(this);

		etSnoozeTimeOut = (EditText) findViewById(R.id.etSnoozeTimeOut);
		etSnoozeTimeOut.setText(Integer.toString(_preferences.getInt(Preferences.SNOOZE_TIME_OUT, ReminderNotificationFragment.DEFAULT_SNOOZE_TIMEOUT) / 60000));
		etSnoozeTimeOut.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			public void afterTextChanged(Editable s) {
				// Minutes to milliseconds; a time-out that is not above 0 is not stored
				int timeOut = V.isDouble(etSnoozeTimeOut) ? (int) (Double.parseDouble(s.toString()) * 60000) : 0;
				if (timeOut > 0) {
					_preferences.setInt(Preferences.SNOOZE_TIME_OUT, timeOut);
				}
			}
		});

		findViewById(R.id.btnSound).setOnClickListener(this);
		findViewById(R.id.btnPassword).setOnClickListener(this);
		findViewById(R.id.btnExport).setOnClickListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView != chkNotifications) {
			_preferences.setBoolean(Preferences.TIME_FORMAT, isChecked);
			return;
		}

		// Set both alarms again, or cancel them
		_preferences.setBoolean(Preferences.NOTIFICATION_ENABLED, isChecked);
		if (isChecked) {
			ScheduleAlarm.scheduleNextAlarm(this);
			ScheduleAppointmentAlarm.scheduleNextAlarm(this);
		} else {
			ScheduleAlarm.cancelAlarm(this);
			ScheduleAppointmentAlarm.cancelAlarm(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnSound:
				// The system's picker for notification sounds, opened on the current one
				String sound = _preferences.getString(Preferences.NOTIFICATION_SOUND_URI);
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, sound.length() == 0 ? null : Uri.parse(sound));
				startActivityForResult(intent, PICK_SOUND);
				break;

			case R.id.btnPassword:
				showDialog(new PasswordDialogFragment(), "Dialog");
				break;

			case R.id.btnExport:
				showDialog(new ReminderTodoSheet(), "Dialog");
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// No sound picked keeps "", the default sound
		if (requestCode == PICK_SOUND && resultCode == RESULT_OK) {
			Uri sound = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			_preferences.setString(Preferences.NOTIFICATION_SOUND_URI, sound == null ? "" : sound.toString());
		}
	}
}
