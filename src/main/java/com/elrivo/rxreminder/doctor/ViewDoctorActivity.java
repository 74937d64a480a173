/*
 * Displays one stored doctor record, chosen by the row id in the ID extra, with tap-to-call
 * numbers and a map pin. onCreate reads the id and starts a GenericAsyncTask with Token.LOAD. run
 * queries the doctor row into the underscore fields, and onRunCompleted copies those fields into
 * the views and places the pin. The call buttons and the pin each open a yes/no dialog before
 * dialing or asking for directions. The edit menu hands the id to DoctorActivity.
 */
package com.elrivo.rxreminder.doctor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockMapActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.elrivo.commons.GenericAsyncTask;
import com.elrivo.commons.GenericAsyncTaskRun;
import com.elrivo.commons.MapOverlay;
import com.elrivo.commons.utility.IntentUtility;
import com.elrivo.commons.utility.U;
import com.elrivo.rxreminder.R;
import com.elrivo.rxreminder.commons.Token;
import com.elrivo.rxreminder.contentprovider.Table;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.List;
import java.util.Locale;

public class ViewDoctorActivity extends SherlockMapActivity implements
		View.OnClickListener, GenericAsyncTaskRun {
	private Button btnCallContactNo;
	private Button btnCallAppointmentContactNo;
	private MapView mvLocation;
	private TextView tvName;
	private TextView tvSpeciality;
	private TextView tvNotes;

	/**
	 * Filled by run from the doctor row and read afterwards by onRunCompleted and both dialogs;
	 * until a row is loaded the strings are null and the coordinates are 0.0.
	 */
	private String _contactNo;
	private String _appointmentContactNo;
	private double _latitude;
	private double _longitude;
	private long _id;
	private String _address;
	private String _speciality;
	private String _name;
	private String _notes;
	/**
	 * Task that loads the row; onDestroy calls setRun(null) on it so it no longer holds this
	 * activity as its callback target.
	 */
	private GenericAsyncTask _save;

	/**
	 * Intent extra key carrying the doctor's content-provider row id; launchActivity writes it and
	 * onCreate reads it.
	 */
	public static final String ID = "com.elrivo.rxreminder.DoctorActivity.ID";
	private ActionBar _actionBar;

	/**
	 * Starts this screen for the doctor whose row id is id.
	 */
	public static void launchActivity(Context context, long id) {
		Intent i = new Intent(context, ViewDoctorActivity.class);
		i.putExtra(ID, id);
		context.startActivity(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_doctor_activity_screen);
		_actionBar = getSupportActionBar();
		_actionBar.setDisplayHomeAsUpEnabled(true);
		_actionBar.setDisplayUseLogoEnabled(false);
		_actionBar.setTitle(R.string.doctor);

		tvName = (TextView) findViewById(R.id.tvName);
		mvLocation = (MapView) findViewById(R.id.mvLocation);
		tvSpeciality = (TextView) findViewById(R.id.tvSpeciality);
		btnCallContactNo = (Button) findViewById(R.id.btnCallContactNo);
		btnCallAppointmentContactNo = (Button) findViewById(R.id.btnCallAppointmentContactNo);
		tvNotes = (TextView) findViewById(R.id.tvNotes);

		btnCallAppointmentContactNo.setOnClickListener(this);
		btnCallContactNo.setOnClickListener(this);

		if (_save != null) {
			_save.setRun(this);
		}

		// Without extras no load starts, so _id stays 0 and every view keeps its layout text.
		if (getIntent().getExtras() != null) {
			_id = getIntent().getExtras().getLong(ID);
			_save = new GenericAsyncTask(this, Token.LOAD);
			_save.execute((Void[]) null);
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getSupportMenuInflater();
		mi.inflate(R.menu.view_doctor, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_view_doctor_edit_doctor:
			// Opens the editor with the same id, then finishes this screen so backing out of the
			// editor does not return to the old values.
			DoctorActivity.launchActivity(this, true, _id);
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public void onClick(View v) {
		// The number comes from the button text that onRunCompleted set, so each button dials
		// exactly what it shows.
		if (v.getId() == R.id.btnCallContactNo) {
			requestPlacePhoneCall(btnCallContactNo.getText().toString());
		} else if (v.getId() == R.id.btnCallAppointmentContactNo) {
			requestPlacePhoneCall(btnCallAppointmentContactNo.getText()
					.toString());
		} else if (v.getId() == R.id.btnDirections) {
			requestShowDirections();
		}
	}

	@Override
	public void onPreExecute(int token) {

	}

	@Override
	public void run(int token) {
		switch (token) {
		case Token.LOAD:
			// Reads a single row from the doctor content URI, with the id appended as its last
			// path segment.
			Cursor cursor = this.getContentResolver().query(
					Uri.withAppendedPath(Table.Doctor.CONTENT_URI, U.toString(_id)),
					new String[] { "name", "notes",
							"address",
							"appointment_contact_no",
							"contact_no", "latitude",
							"longitude", "speciality" },
					null, null, null);
			// At most one row is read; if the id matches nothing, every field keeps its previous
			// value.
			if (cursor.moveToNext()) {
				_name = cursor
						.getString(cursor.getColumnIndex("name"));
				_notes = cursor.getString(cursor
						.getColumnIndex("notes"));
				_address = cursor.getString(cursor
						.getColumnIndex("address"));
				_speciality = cursor.getString(cursor.getColumnIndex("speciality"));
				_contactNo = cursor.getString(cursor.getColumnIndex("contact_no"));
				_appointmentContactNo = cursor.getString(cursor
						.getColumnIndex("appointment_contact_no"));
				_latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
				_longitude = cursor
						.getDouble(cursor.getColumnIndex("longitude"));
			}
			cursor.close();
			break;
		}
	}

	@Override
	public void onRunCompleted(int token) {
		switch (token) {
		case Token.LOAD:
			tvName.setText(_name);
			_actionBar.setTitle(_name);
			btnCallAppointmentContactNo.setText(_appointmentContactNo);
			btnCallContactNo.setText(_contactNo);
			tvSpeciality.setText(_speciality);

			// GeoPoint takes integer microdegrees, so 12.345678 becomes 12345678; the int cast
			// drops any digits beyond six decimals.
			GeoPoint point = new GeoPoint((int) (_latitude * 1000000),
					(int) (_longitude * 1000000));
			List<Overlay> mapOverlays = mvLocation.getOverlays();
			// The overlays are cleared first so that a repeated load replaces the pin instead of
			// stacking a second one.
			mapOverlays.clear();
			Address address = new Address(Locale.getDefault());
			address.setLatitude(_latitude);
			address.setLongitude(_longitude);
			address.setAddressLine(0, _address);
			MapOverlay itemizedoverlay = new MapOverlay(this, point, address);
			itemizedoverlay.setOnClickListener(new MapOverlay.ClickListener() {
				@Override
				public void onClick(Address address) {
					requestShowDirections();
				}
			});
			mapOverlays.add(itemizedoverlay);
			// Zoom level 15, centred on the pin.
			mvLocation.getController().setZoom(15);
			mvLocation.getController().setCenter(point);

			tvNotes.setText(_notes);
			break;
		}
	}

	@Override
	public void onDestroy() {
		// Detaches this activity from the task before the activity itself is torn down.
		if (_save != null) {
			_save.setRun(null);
		}
		super.onDestroy();
	}

	/**
	 * Asks for confirmation first; only Yes passes the number to IntentUtility.callPhoneNumber,
	 * while No or cancelling just closes the dialog.
	 */
	private void requestPlacePhoneCall(final String phoneNumber) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(R.string.place_call);
		dlg.setMessage(phoneNumber);
		dlg.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				IntentUtility.callPhoneNumber(ViewDoctorActivity.this,
						phoneNumber);
			}
		});
		dlg.setNegativeButton(R.string.alert_no, null);
		dlg.setCancelable(true);
		dlg.show();
	}

	/**
	 * Uses the same confirmation pattern, showing the stored address; Yes passes the loaded
	 * coordinates and address to IntentUtility.directions.
	 */
	private void requestShowDirections() {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(R.string.show_directions);
		dlg.setMessage(_address);
		dlg.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				IntentUtility.directions(ViewDoctorActivity.this, _latitude,
						_longitude, _address);
			}
		});
		dlg.setNegativeButton(R.string.alert_no, null);
		dlg.setCancelable(true);
		dlg.show();
	}
}
