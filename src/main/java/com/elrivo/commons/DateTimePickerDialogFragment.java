/*
 * Dialog with a date picker, a time picker and a Done button, started through launchDialog. The
 * initial value travels as epoch milliseconds in the arguments, and onCreateView splits it into
 * local calendar fields for the pickers. Done rebuilds milliseconds from the pickers with seconds
 * and milliseconds zeroed. It passes that value to the listener if the listener is still
 * reachable, then dismisses.
 */
package com.elrivo.commons;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class DateTimePickerDialogFragment extends DialogFragmentBase 
	implements View.OnClickListener
{
 
	 /**
	  * Argument key for the initial time in epoch milliseconds.
	  */
	 public static final String DATE_TIME = 
			 "com.elrivo.commons.DateTimePickerDialogFragment.DATE_TIME";
	    
    private DatePicker dtDate; 
    private TimePicker tpTime;
    
    public DateTimePickerDialogFragment()
    {
        
    }
    
    /**
     * Shown through ActivityBase.showDialog under the tag "dialog", so an earlier fragment with
     * that tag is removed in the same transaction.
     */
    public static void launchDialog(ActivityBase activity,  
    		long dateTime, DatePickedListener listener)
    {
        Bundle bundle = new Bundle();
        bundle.putLong(DATE_TIME, dateTime);
        DateTimePickerDialogFragment fragment = 
                new DateTimePickerDialogFragment();
        fragment.setArguments(bundle);
        fragment.setOnDatePickedListener(listener);
        
        activity.showDialog(fragment, "dialog");
    }
    
    /**
     * Held weakly, so the fragment does not keep the listener, such as an activity, from being
     * collected; once it is gone, Done only dismisses.
     */
    private WeakReference<DatePickedListener> _listener;
    
    public void setOnDatePickedListener(DatePickedListener listener)
    {
        _listener = new WeakReference<DatePickedListener>(listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
            Bundle savedInstanceState) 
    {    
        View v = inflater.inflate(R.layout.date_time, container, false);
        
        dtDate = (DatePicker)v.findViewById(R.id.dtDate);
        tpTime = (TimePicker)v.findViewById(R.id.tpTime);;
        Button btnDone = (Button)v.findViewById(R.id.btnDone);
        
        btnDone.setOnClickListener(this);
        
       
        Bundle bundle = getArguments();
        
        // A missing key gives 0, the epoch start, shown in the device time zone.
        long dateTime = bundle.getLong(DATE_TIME);
        
        Calendar cDateTime = Calendar.getInstance();
        cDateTime.setTimeInMillis(dateTime);
       
        // Calendar.MONTH and DatePicker both count months from 0, so March is 2 in both and passes
        // straight through; null means no date-change listener.
        dtDate.init(cDateTime.get(Calendar.YEAR), 
        		cDateTime.get(Calendar.MONTH), 
        		cDateTime.get(Calendar.DAY_OF_MONTH), null);
       
        // HOUR_OF_DAY is the 0 to 23 hour, so 15:40 sets hour 15 and minute 40.
        tpTime.setCurrentHour(cDateTime.get(Calendar.HOUR_OF_DAY));
        tpTime.setCurrentMinute(cDateTime.get(Calendar.MINUTE));
        
        return v;
    }

	@Override
	public void onClick(View v) 
	{
		if(v.getId() == R.id.btnDone)
		{
			DatePickedListener listener = 
					(_listener == null) ? null : _listener.get();
			
			if(listener != null)
			{
				// Starts from the current time and overwrites the date, hour and minute, so only
				// seconds and milliseconds need explicit zeroing; picking 14:07 yields a value at
				// exactly 14:07:00.000.
				Calendar dateTime = Calendar.getInstance();
				dateTime.set(Calendar.DAY_OF_MONTH, dtDate.getDayOfMonth());
				dateTime.set(Calendar.MONTH, dtDate.getMonth());
				dateTime.set(Calendar.YEAR, dtDate.getYear());
				
				dateTime.set(Calendar.HOUR_OF_DAY, tpTime.getCurrentHour());
				dateTime.set(Calendar.MINUTE, tpTime.getCurrentMinute());
				dateTime.set(Calendar.SECOND, 0);
				dateTime.set(Calendar.MILLISECOND, 0);

				listener.onDateTimePicked(dateTime.getTimeInMillis());
			}
			
			dismiss();
		}
	}
}
