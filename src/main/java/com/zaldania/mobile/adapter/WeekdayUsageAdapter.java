/*
 * Binds each WeekDayTimeVO to a row showing the weekday name and its activity value. The value is
 * shown either through DateUtil's minute-to-hour-minute conversion or as a plain integer, as
 * chosen by the constructor flag. A fresh row is inflated on every call.
 */
package com.zaldania.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zaldania.mobile.R;
import com.zaldania.mobile.util.DateUtil;
import com.zaldania.mobile.vo.WeekDayTimeVO;

import java.util.List;

/**
 * WeekdayUsageAdapter.java : Adapter for Weekday Report
 */
public class WeekdayUsageAdapter extends ArrayAdapter<WeekDayTimeVO> {
	static final String CNAME = WeekdayUsageAdapter.class.getSimpleName();

	private Context context;
	private final LayoutInflater mInflater;
	private List<WeekDayTimeVO> values;
	/**
	 * Fixed at construction: true formats values as time, false shows raw numbers.
	 */
	private boolean mTime;

	public WeekdayUsageAdapter(Context context, List<WeekDayTimeVO> values, boolean time) {
		super(context, R.layout.report_weekday, values);

		this.context = context;
		this.values = values;
		this.mInflater = LayoutInflater.from(context);
		this.mTime = time;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused, so each call inflates a new row.
		View row = mInflater.inflate(R.layout.report_weekday, parent, false);

		TextView weekday = (TextView) row.findViewById(R.id.weekday);
		TextView durationMinutes = (TextView) row.findViewById(R.id.durationMinutes);

		WeekDayTimeVO day = getItem(position);

		weekday.setText(day.mDayOfWeek.getDayOfWeek());
		if(mTime) {
			// The value is treated as minutes and passed to DateUtil's minute-to-hour-minute
			// conversion.
			durationMinutes.setText(DateUtil.convertMinuteToHourMinute(day.mActivityValue));
		} else {
			// Plain count, e.g. a value of 90 shows as "90".
			durationMinutes.setText(Integer.toString(day.mActivityValue));
		}
		
		return row;
	}	
	
}
