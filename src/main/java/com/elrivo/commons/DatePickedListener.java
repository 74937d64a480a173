/*
 * Callback receiving a picked date and time as epoch milliseconds.
 */
package com.elrivo.commons;

public interface DatePickedListener 
{
	public void onDateTimePicked(long dateTime);
}
