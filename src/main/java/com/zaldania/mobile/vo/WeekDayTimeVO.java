/*
 * Serializable pairing of a weekday code with an activity value, ordered by the weekday's id.
 */
package com.zaldania.mobile.vo;

import com.zaldania.mobile.common.WeekdayCodes;

import java.io.Serializable;

public class WeekDayTimeVO extends BaseVO implements Serializable, Comparable<WeekDayTimeVO> {
	public WeekdayCodes mDayOfWeek;
	public int mActivityValue;
	
	public WeekDayTimeVO() {
		
	}
	
	public static WeekDayTimeVO create(WeekdayCodes day, int activityValue) throws NullPointerException {
		WeekDayTimeVO wvo = new WeekDayTimeVO();
		
		wvo.mDayOfWeek = day;
		wvo.mActivityValue = activityValue;
		
		return wvo;
	}

	@Override
	public String toString() {
		return String.format("TimeRestrictionVO [dayOfWeek=%s, activityValue=%d]", mDayOfWeek.getDayOfWeek(), mActivityValue);
	}

	/**
	 * Returns the difference of the two weekday ids, so ascending sorts follow id order. For
	 * example, ids 5 and 2 give 3, placing the argument first. Both days must be non-null.
	 */
	@Override
	public int compareTo(WeekDayTimeVO compareWeekday) { 
		int id = compareWeekday.mDayOfWeek.getId();
		return mDayOfWeek.getId() - id;
	}
}
