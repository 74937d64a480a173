/*
 * Edits the timing of one reminder: start and end dates, times of day, a frequency position and a
 * multiplier. onCreateView loads the values from the saved state or the launching intent, wires
 * two date dialogs and plus/minus buttons that update the fields directly, and fills the views.
 * The listeners share the date fields, the multiplier and the views, while the times and frequency
 * are read back from their widgets only when state is saved or the save menu item is used. Saving
 * checks the dates, returns every value as result extras with RESULT_OK and finishes the host
 * activity.
 */
package com.elrivo.rxreminder;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.elrivo.commons.FragmentBase;
import com.elrivo.commons.utility.T;
import com.elrivo.commons.utility.U;
import com.elrivo.rxreminder.ui.MultipleTimePicker;

import java.util.Calendar;

/**
 * Lets the user pick the start date, end date, times, frequency and multiplier of a reminder.
 */
public class ReminderTimeFragment extends FragmentBase {

	/**
	 * Picker holding the selected times; its string form is set from _time at startup and read
	 * back with getPickedTimes when saving.
	 */
	private MultipleTimePicker mtpTimePicker;
	
	/**
	 * EditText to show multiplier of the reminder.
	 */
	private EditText etMultiplier;
	
	/**
	 * Button to pick start date for the reminders.
	 */
	private Button btnStartDate;
	
	/**
	 * Button to pick end date for the reminders.
	 */
	private Button btnEndDate;
	
	/**
	 * Spinner to choose the frequency of the reminders.
	 */
	private Spinner spFrequency;
	
	
	/**
	 * Start date of the reminders
	 */
	private long _startDate;
	
	/**
	 * End date of the reminders
	 */
	private long _endDate;
	
	/**
	 * Frequency of the reminders, as the selected position in {@link #spFrequency}.
	 */
	private int _frequency;
	
	/**
	 * Times at which the reminder should be triggered, as used by {@link MultipleTimePicker}.
	 */
	private String _time;
	
	
	/**
	 *  Multiplier for the reminder.
	 */
	private int _multiplier;
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The initial values come from the launching activity's intent extras, or from the saved
		// state when the view is recreated. Save returns them under the same keys, so the key
		// strings must match on both sides.
		View v = inflater.inflate(R.layout.reminder_time_fragment_screen, container, false);
		
		// A saved bundle takes priority, so values edited before the view was recreated survive
		// instead of being reset to the intent's values.
		Bundle extras = savedInstanceState != null ? savedInstanceState : getActivity().getIntent().getExtras();
		_startDate = extras.getLong("com.elrivo.rxreminder.ReminderTimeActivity.START_DATE");
		_endDate = extras.getLong("com.elrivo.rxreminder.ReminderTimeActivity.END_DATE");
		_frequency = extras.getInt("com.elrivo.rxreminder.ReminderTimeActivity.FREQUENCY");
		_multiplier = extras.getInt("com.elrivo.rxreminder.ReminderTimeActivity.MULTIPLIER");
		_time = extras.getString("com.elrivo.rxreminder.ReminderTimeActivity.TIME");
		
		mtpTimePicker = (MultipleTimePicker)v.findViewById(R.id.mtpTimePicker);
		etMultiplier = (EditText)v.findViewById(R.id.etMultiplier); 
		
		//Disabling edit text view
		etMultiplier.setInputType(InputType.TYPE_NULL);
		
		btnStartDate = (Button)v.findViewById(R.id.btnStartDate);
		btnStartDate.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Seeds the dialog with the day of the stored start date, taken in the
						// default time zone.
						Calendar c = Calendar.getInstance();
						c.setTimeInMillis(_startDate);
					    // Creating a dialog pick start date for the reminders.
						DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new OnDateSetListener() {
							
							@Override
							public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
								
								// Starts from the current moment and overwrites the date and every
								// time field down to the millisecond, so the result is local
								// midnight of the picked day; e.g. picking the 5th gives
								// 00:00:00.000 on the 5th.
								Calendar calendar = Calendar.getInstance();
								calendar.set(Calendar.YEAR, year);
								calendar.set(Calendar.MONTH, monthOfYear);
								calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
								calendar.set(Calendar.HOUR_OF_DAY, 0);
								calendar.set(Calendar.MINUTE, 0);
								calendar.set(Calendar.MILLISECOND, 0);
								calendar.set(Calendar.SECOND, 0);
								_startDate = calendar.getTimeInMillis();
								btnStartDate.setText(U.getFormattedDate(view));
								
							}
						},
								c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
						
						datePickerDialog.show();
						
						
					}
				});
		
		btnEndDate = (Button)v.findViewById(R.id.btnEndDate);
		btnEndDate.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Seeds the dialog with the day of the stored end date.
						Calendar c = Calendar.getInstance();
						c.setTimeInMillis(_endDate);
						// Creating a dialog pick end date for the reminders.
						DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new OnDateSetListener() {
							
							@Override
							public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
								// Pins the end to 23:59:59.000 of the picked day so the whole day
								// counts; with the same day picked for both ends, start stays
								// below end and saving succeeds.
								Calendar calendar = Calendar.getInstance();
								calendar.set(Calendar.YEAR, year);
								calendar.set(Calendar.MONTH, monthOfYear);
								calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
								calendar.set(Calendar.HOUR_OF_DAY, 23);
								calendar.set(Calendar.MINUTE, 59);
								calendar.set(Calendar.MILLISECOND, 0);
								calendar.set(Calendar.SECOND, 59);
								_endDate = calendar.getTimeInMillis();
								btnEndDate.setText(U.getFormattedDate(view));
								
								
							}
						},
							c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
						
						datePickerDialog.show();
						
					}
				});
		
		Button btnAdd = (Button)v.findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// There is no upper bound, and the read-only text field is rewritten after
						// each change so it shows the current value.
						_multiplier ++;
						etMultiplier.setText(Integer.toString(_multiplier));
						
					}
				});
		
		Button btnSubtract = (Button)v.findViewById(R.id.btnSubtract);
		
		btnSubtract.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Decrements only from 2 or more, so the minus button never lowers the
						// multiplier below 1; a value already at 0 or 1 is left as it is.
						if(_multiplier>=2) {
							_multiplier--;
							etMultiplier.setText(Integer.toString(_multiplier));
						}
					}
				});
		
		spFrequency = (Spinner)v.findViewById(R.id.spFrequency);
		// Spinner entries come from the frequency array resource, and _frequency is used as a
		// position into that list.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.frequency,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		spFrequency.setAdapter(adapter);
		
		// The buttons show the stored dates until the user picks new ones.
		Calendar cStartDate = Calendar.getInstance();
		Calendar cEndDate = Calendar.getInstance();
		cStartDate.setTimeInMillis(_startDate);
		cEndDate.setTimeInMillis(_endDate);
		
		btnEndDate.setText(U.getFormattedDate(cEndDate));
		btnStartDate.setText(U.getFormattedDate(cStartDate));
		spFrequency.setSelection(_frequency);
		mtpTimePicker.setPickedTimes(_time);
		etMultiplier.setText(Integer.toString(_multiplier));
		// Without this the fragment's menu callbacks are not called and the save item would not
		// appear.
		setHasOptionsMenu(true);
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(ReminderTimeActivity.START_DATE, _startDate);
		outState.putLong(ReminderTimeActivity.END_DATE, _endDate);
		// Frequency is taken from the spinner's current position rather than _frequency, which no
		// listener updates after startup; the times likewise come from the picker.
		outState.putInt(ReminderTimeActivity.FREQUENCY, spFrequency.getSelectedItemPosition());
		outState.putInt(ReminderTimeActivity.MULTIPLIER, _multiplier);
		outState.putString(ReminderTimeActivity.TIME, mtpTimePicker.getPickedTimes());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds the items of the reminder_time menu resource, including save, to the host's menu.
		inflater.inflate(R.menu.reminder_time, menu);	
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		
		switch(item.getItemId()) {
			case R.id.menu_reminder_time_save:
                // Equal dates pass, but a start later than the end shows the invalid_start_date
                // message and leaves the screen open; the item still counts as handled because
                // retValue stays true.
                if(_startDate>_endDate) {
                    T.s(getActivity(), R.string.invalid_start_date);
                    break;
                }
				// The result uses the same key strings that onCreateView reads from the intent.
				Intent intent = new Intent();
				intent.putExtra("com.elrivo.rxreminder.ReminderTimeActivity.START_DATE", _startDate);
				intent.putExtra("com.elrivo.rxreminder.ReminderTimeActivity.END_DATE", _endDate);
				intent.putExtra("com.elrivo.rxreminder.ReminderTimeActivity.TIME", mtpTimePicker.getPickedTimes());
				intent.putExtra("com.elrivo.rxreminder.ReminderTimeActivity.FREQUENCY", spFrequency.getSelectedItemPosition());
				intent.putExtra("com.elrivo.rxreminder.ReminderTimeActivity.MULTIPLIER", _multiplier);
				// The activity that started this one receives RESULT_OK with these extras, then
				// the screen closes.
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
				break;
			
			default:
				retValue = super.onOptionsItemSelected(item);
				break;
		}
		
		return retValue;
	}
	
	
}
