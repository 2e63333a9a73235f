/*
 * Breaks a total minute count into days, hours and leftover minutes, and prints them as
 * day:hour:minute.
 */
package com.zaldania.mobile.common;

public class Time {
	private long day;
	private long hour;
	private long minute;

	public Time() {
		super();
		this.day = 0;
		this.hour = 0;
		this.minute = 0;
	}

	/**
	 * Each branch assigns only its own fields, so a day or hour set by an earlier call stays.
	 * Example: 1,500 gives day 1 with 60 remaining, so hour 1 and minute 0, printed "1:1:0".
	 */
	public void setMinute(long totalMinutes) {
		if (totalMinutes < 60) {
			this.minute = totalMinutes;
		} else if (totalMinutes >= 60 && totalMinutes < 24 * 60) {
			this.hour = totalMinutes / 60;
			this.minute = totalMinutes % 60;
		} else if (totalMinutes >= (24 * 60)) {
			this.day = totalMinutes / (24 * 60);
			long remain = totalMinutes - day * 24 * 60;
			this.hour = remain / 60;
			this.minute = remain % 60;
		}
	}

	public long getDay() {
		return day;
	}

	public long getHour() {
		return hour;
	}

	public long getMinute() {
		return minute;
	}

	@Override
	public String toString() {
		return this.getDay() + ":" + this.getHour() + ":" + this.getMinute();
	}

}
