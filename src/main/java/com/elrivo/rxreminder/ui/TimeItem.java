/*
 * A single hour slot: its hour button toggles selection, and its minute button steps the minutes
 * by 15 and reports the time as an HHMM integer. The constructor stores the hour, minutes, AM/PM
 * label and format flag before calling load, because load reads them to choose the layout to
 * inflate and to set the button texts.
 */
package com.elrivo.rxreminder.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrivo.rxreminder.R;

public class TimeItem extends LinearLayout {
	
	private ImageView imgSelectionIndicator;
	
	private Button btnHour;
	
	private String _amPm;
	private Button btnMinute;
	
	/**
	 * _am alone decides the PM offset in getTime; _amPm is only the label text.
	 */
	private boolean _selected, _am, _show24HourTimeFormat;
	private int _hour, _minutes;
	
	public TimeItem (Context context, AttributeSet attrs)
	{
		super (context, attrs);
		load();
	}

	public TimeItem(Context context, int hour, int minutes, String amPm, boolean am, boolean show24HourTimeFormat) {
		super(context);
		_hour = hour;
		_minutes = minutes;
		_amPm = amPm;
		_am = am;
		_show24HourTimeFormat = show24HourTimeFormat;
		
		load();
	}
	
	public void toggleSelected()
	{
		_selected = !_selected;
		imgSelectionIndicator.setEnabled(_selected);
	}
	
	@Override
	public void setSelected(boolean selected)
	{
		_selected = selected;
		imgSelectionIndicator.setEnabled(_selected);
	}
	
	@Override
	public boolean isSelected()
	{
		return _selected;
	}
	
	public boolean isAm()
	{
		return _am;
	}
	
	/**
	 * In twelve-hour mode, 3 PM with 45 minutes gives 3 plus 12, so 1545. 12 PM stays 12, giving
	 * 1200. 12 AM becomes 0, so 30 minutes gives 30.
	 */
	public int getTime()
	{
		int time = 0;
		
		if(_show24HourTimeFormat)
			time = (_hour * 100) + _minutes;
		else
		{
			if(!_am && _hour != 12)
				time += 12;
			
			time += _hour;
			
			if(_am && time == 12)
				time = 0;
			
			time = (time * 100) + _minutes;
		}
		
		return time;
	}
	
	public String getAmPm()
	{
		return _amPm;
	}
	
	public int getHour()
	{
		return _hour;
	}
	
	public int getMinutes()
	{
		return _minutes;
	}
	
	public void setMinute(int minute)
	{
		_minutes = minute;
		btnMinute.setText(String.format("%02d", _minutes));
	}
	
	private void load()
	{
		setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		// The layout is chosen once, here. The AM/PM label view is looked up only in the
		// twelve-hour layout.
		inflate(getContext(), _show24HourTimeFormat ? R.layout.time_item_24 : R.layout.time_item, this);
		imgSelectionIndicator = (ImageView) findViewById(R.id.imgSelectionIndicator);
		imgSelectionIndicator.setEnabled(_selected);
		
		btnHour = (Button)findViewById(R.id.btnHour);
		btnHour.setText(Integer.toString(_hour));
		btnHour.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleSelected();
			}
		});
		
		btnMinute = (Button)findViewById(R.id.btnMinute);
		
		btnMinute.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Wraps at 60, so 45 goes to 0. A value from setMinute that is not a multiple of
				// 15, such as 10, cycles through 25, 40, 55 and back to 10.
				_minutes += 15;
				_minutes %= 60;
				btnMinute.setText(String.format("%02d", _minutes));
			}
		});
		
		btnMinute.setText(String.format("%02d", _minutes));
		if(!_show24HourTimeFormat)
			((TextView)findViewById(R.id.tvAmPm)).setText(_amPm);
	}

}
