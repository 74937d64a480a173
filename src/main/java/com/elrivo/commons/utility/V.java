package com.elrivo.commons.utility;

import android.widget.EditText;

/**
 * Checks on the text of an input field.
 */
public class V
{
	/**
	 * True when the field holds nothing but blanks.
	 */
	public static boolean isTextEmpty(EditText editText)
	{
		return editText.getText().toString().trim().length() == 0;
	}

	/**
	 * True when the field's text parses as a number.
	 */
	public static boolean isDouble(EditText editText)
	{
		try
		{
			Double.parseDouble(editText.getText().toString().trim());
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}
}
