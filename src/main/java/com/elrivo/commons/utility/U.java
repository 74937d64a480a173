package com.elrivo.commons.utility;

import android.os.Environment;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Formatting of dates and times for display, in the default locale. Each use24Hour is the
 * TIME_FORMAT preference: true shows 24-hour times (13:05), false 12-hour ones (1:05 PM).
 */
public class U
{
	/**
	 * A plain number, such as a row id for a URI path segment.
	 */
	public static String toString(long value)
	{
		return Long.toString(value);
	}

	public static String getFormattedDate(long millis)
	{
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(millis);
	}

	public static String getFormattedDate(Calendar calendar)
	{
		return getFormattedDate(calendar.getTimeInMillis());
	}

	public static String getFormattedDate(DatePicker datePicker)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
		return getFormattedDate(calendar);
	}

	public static String getFormattedTime(long millis, boolean use24Hour)
	{
		return new SimpleDateFormat(use24Hour ? "HH:mm" : "h:mm a").format(millis);
	}

	/**
	 * hhmm is hours * 100 + minutes, as times are stored: 830 is 08:30.
	 */
	public static String getFormattedTime(int hhmm, boolean use24Hour)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hhmm / 100);
		calendar.set(Calendar.MINUTE, hhmm % 100);
		return getFormattedTime(calendar.getTimeInMillis(), use24Hour);
	}

	public static String getFormattedDateTime(long millis, boolean use24Hour)
	{
		return getFormattedDate(millis) + " " + getFormattedTime(millis, use24Hour);
	}

	/**
	 * The time alone when millis falls on today, else the date and the time.
	 */
	public static String getFormattedDateTimeOrTime(long millis, boolean use24Hour)
	{
		Calendar today = Calendar.getInstance();
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(millis);
		if (today.get(Calendar.YEAR) == date.get(Calendar.YEAR)
				&& today.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR))
		{
			return getFormattedTime(millis, use24Hour);
		}
		return getFormattedDateTime(millis, use24Hour);
	}

	/**
	 * The locale's two markers, AM first.
	 */
	public static String[] getAmPmString()
	{
		return DateFormatSymbols.getInstance().getAmPmStrings();
	}

	public static boolean isExternalStorageAvailableAndWriteable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
