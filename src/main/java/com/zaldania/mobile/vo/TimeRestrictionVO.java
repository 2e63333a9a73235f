/*
 * Parcelable value object pairing a weekday code with an allowed usage time, carried as two ints.
 * CREATOR builds instances through the Parcel constructor, which calls readFromParcel.
 * readFromParcel must read the two ints in the same order that writeToParcel writes them.
 */
package com.zaldania.mobile.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.zaldania.mobile.common.WeekdayCodes;

public class TimeRestrictionVO extends BaseVO implements Parcelable {

	public WeekdayCodes dayOfWeek;
	public int allowedUsageTime;
	
	public TimeRestrictionVO() {
	}
	
	public TimeRestrictionVO(Parcel input) {
		readFromParcel(input);
	}
	
	private void readFromParcel(Parcel input) {
		try {
			dayOfWeek = WeekdayCodes.fromInteger(input.readInt());
		} catch (IllegalArgumentException e) {
			dayOfWeek = null;
		}
		
		allowedUsageTime = input.readInt();
	}

	@Override
	public void writeToParcel(Parcel output, int flags) {
		// A null day is written as 0. On reading it back, 0 becomes whatever fromInteger maps it
		// to, or null if fromInteger throws.
		output.writeInt(dayOfWeek == null ? 0 : dayOfWeek.getId());
		output.writeInt(allowedUsageTime);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		return String.format("TimeRestrictionVO [dayOfWeek=%s, allowedUsageTime=%d]",
				dayOfWeek == null ? null : dayOfWeek.getDayOfWeek(),
				                                                                          allowedUsageTime);
	}

	public static final Parcelable.Creator<TimeRestrictionVO> CREATOR = new Parcelable.Creator<TimeRestrictionVO>() {
		@Override
		public TimeRestrictionVO createFromParcel(Parcel p) {
			return new TimeRestrictionVO(p);
		}

		@Override
		public TimeRestrictionVO[] newArray(int size) {
			return new TimeRestrictionVO[size];
		}
	};
}
