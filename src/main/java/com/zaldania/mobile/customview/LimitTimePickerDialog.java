/*
 * Passes every argument unchanged to TimePickerDialog. Callers give the limit's hours as
 * hourOfDay, and the listener gets the chosen hours and minutes back as they are.
 */
package com.zaldania.mobile.customview;

import android.app.TimePickerDialog;
import android.content.Context;

/**
 * Picker for a daily usage limit of an app or a device: the hour and minute are an amount of
 * time, not a time of day.
 */
public class LimitTimePickerDialog extends TimePickerDialog {

	public LimitTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay,
			int minute, boolean is24HourView) {
		super(context, callBack, hourOfDay, minute, is24HourView);
	}
}
