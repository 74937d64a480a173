/*
 * Shows a horizontally scrolling row of 24 hour slots, one TimeItem per hour, and converts between
 * their selection state and a comma-separated string of HHMM times. load builds the row once, at
 * construction, and uses the TIME_FORMAT preference to choose between hours 0 to 23 or twelve AM
 * slots followed by twelve PM slots. getPickedTimes and setPickedTimes both find the row as child
 * 0, so load must have run first.
 */
package com.elrivo.rxreminder.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.elrivo.commons.utility.U;
import com.elrivo.rxreminder.commons.Preferences;

public class MultipleTimePicker extends HorizontalScrollView {
	
	/**
	 * Set only in load, so changing the preference later neither rebuilds the slots nor changes
	 * how setPickedTimes maps hours.
	 */
	private boolean _use24HourTimeFormat;

	public MultipleTimePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		setWillNotDraw(true);
        setBackgroundResource(0);	
        
        load();
	}

	public MultipleTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setWillNotDraw(true);
        setBackgroundResource(0);	
        
        load();
	}

	public MultipleTimePicker(Context context) {
		super(context);
		
		setWillNotDraw(true);
        setBackgroundResource(0);	
        
        load();
	}
	
	private void load()
	{
		Preferences preferences = new Preferences(getContext());
		
		LinearLayout layout = new LinearLayout(getContext());
		layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.HORIZONTAL);
		
		String[] amPm = U.getAmPmString();
		String am = amPm[0];
		String pm = amPm[1];
		
		// the stored value differs from the displayed one:
		// for example, 12:00 AM is stored as 0000 but appears in the view as 12:00 AM
		_use24HourTimeFormat = preferences.getBoolean("TIME_FORMAT");
		if(_use24HourTimeFormat)
		{
			for(int hourIndex = 0; hourIndex < 24; hourIndex++)
			{
				TimeItem t = new TimeItem(getContext(), hourIndex, 0, am, true, _use24HourTimeFormat);
				layout.addView(t);
			}
		}
		else
		{
			// Twelve-hour order is 12 AM, 1 to 11 AM, 12 PM, 1 to 11 PM, so index 0 is midnight
			// and index 12 is noon.
			TimeItem t = new TimeItem(getContext(), 12, 0, am, true, _use24HourTimeFormat);
			layout.addView(t);
			
			for(int hourIndex = 1; hourIndex < 12; hourIndex++)
			{
				t = new TimeItem(getContext(), hourIndex, 0, am, true, _use24HourTimeFormat);
				layout.addView(t);
			}
			
			t = new TimeItem(getContext(), 12, 0, pm, false, _use24HourTimeFormat);
			layout.addView(t);
			
			for(int hourIndex = 1; hourIndex < 12; hourIndex++)
			{
				t = new TimeItem(getContext(), hourIndex, 0, pm, false, _use24HourTimeFormat);
				layout.addView(t);
			}
		}
		
		addView(layout, 0);
	}
	
	/**
	 * Each selected slot adds its getTime value and a comma. Picking 8 AM and 8:30 PM yields
	 * "800,2030," with a trailing comma, and picking nothing yields an empty string.
	 */
	public String getPickedTimes()
	{
		StringBuilder sb = new StringBuilder();
		LinearLayout layout = (LinearLayout) getChildAt(0);
		for(int childIndex = 0; childIndex < layout.getChildCount(); childIndex++)
		{
			View v = layout.getChildAt(childIndex);
			if(v instanceof TimeItem && v.isSelected())
				sb.append(Integer.toString(((TimeItem)v).getTime()) + ",");
		}
		
		return sb.toString();
	}
	
	/**
	 * Only selects: slots not named in the string keep their current state. Empty or non-digit
	 * entries are skipped, such as the empty one after a trailing comma.
	 */
	public void setPickedTimes(String pickedTimesCsv)
	{
		if(null != pickedTimesCsv)
		{
			String[] pickedTimes = pickedTimesCsv.split(",");
			LinearLayout layout = (LinearLayout) getChildAt(0);
			for(int i = 0; i < pickedTimes.length; i++)
			{
				if(!TextUtils.isEmpty(pickedTimes[i]) && TextUtils.isDigitsOnly(pickedTimes[i]))
				{
					int time = Integer.parseInt(pickedTimes[i]);
					// In twelve-hour mode, 1330 gives hour 13 and minutes 30, which marks PM and
					// becomes hour 1, so the 1 PM slot is selected with minute 30. A stored 0
					// becomes 12 AM.
					int hour = time / 100;
					int minutes = time % 100;
					
					boolean timePm = false;
					if(hour > 11 && !_use24HourTimeFormat)
						timePm = true;
						
					if (!_use24HourTimeFormat)
					{
						if (hour == 0)
							hour = 12;
						else if (hour > 12)
							hour -= 12;
					}
					
					for(int j = 0; j < layout.getChildCount(); j++)
					{
						View v = layout.getChildAt(j);
						if(v instanceof TimeItem)
						{
							TimeItem timeItem = (TimeItem) v;
							if(timePm)
							{
								if(!timeItem.isAm() && hour == timeItem.getHour())
								{
									v.setSelected(true);
									timeItem.setMinute(minutes);
								}
							}
							else if(hour == timeItem.getHour())
							{
								v.setSelected(true);
								timeItem.setMinute(minutes);
								// AM slots come before PM slots, so stopping at the first hour
								// match picks the AM slot. In 24-hour mode each hour appears only
								// once.
								break;
							}
						}
					}
				}
			}
		}
	}

}
