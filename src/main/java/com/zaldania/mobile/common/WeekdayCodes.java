/*
 * Enumerates weekdays with ids 10 (Sunday) to 16 (Saturday) and display names, and can be sent in
 * a Parcel. Names convert back through forName and ids through fromInteger, and toString yields
 * the display name.
 */
package com.zaldania.mobile.common;

import android.os.Parcel;
import android.os.Parcelable;

public enum WeekdayCodes implements Parcelable {
  SUNDAY(10, "Sunday"),
  MONDAY(11, "Monday"),
  TUESDAY(12, "Tuesday"),
  WEDNESDAY(13, "Wednesday"),
  THURSDAY(14, "Thursday"),
  FRIDAY(15, "Friday"),
  SATURDAY(16, "Saturday");

  private int id;
  private String dayOfWeek;

  private WeekdayCodes(int id, String dayOfWeek) {
    this.id = id;
    this.dayOfWeek = dayOfWeek;
  }

  public int getId() {
    return id;
  }

  public String getDayOfWeek() {
    return dayOfWeek;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Parcels carry the ordinal, not the id, and createFromParcel indexes values() with it.
    // Reordering the constants therefore changes what existing parcels decode to.
    dest.writeInt(ordinal());
  }

  public static final Parcelable.Creator<WeekdayCodes> CREATOR = new Parcelable.Creator<WeekdayCodes>() {
    @Override
    public WeekdayCodes createFromParcel(Parcel in) {
      // An int outside 0–6 throws ArrayIndexOutOfBoundsException.
      return WeekdayCodes.values()[in.readInt()];
    }

    @Override
    public WeekdayCodes[] newArray(int size) {
      return new WeekdayCodes[size];
    }
  };

  @Override
  public String toString() {
    return dayOfWeek;
  }

  /**
   * Case-insensitive; null matches nothing and, like any unknown name, throws
   * IllegalArgumentException.
   */
  public static WeekdayCodes forName(String name) {
    if (SUNDAY.dayOfWeek.equalsIgnoreCase(name)) {
      return SUNDAY;
    }
    if (MONDAY.dayOfWeek.equalsIgnoreCase(name)) {
      return MONDAY;
    }
    if (TUESDAY.dayOfWeek.equalsIgnoreCase(name)) {
      return TUESDAY;
    }
    if (WEDNESDAY.dayOfWeek.equalsIgnoreCase(name)) {
      return WEDNESDAY;
    }
    if (THURSDAY.dayOfWeek.equalsIgnoreCase(name)) {
      return THURSDAY;
    }
    if (FRIDAY.dayOfWeek.equalsIgnoreCase(name)) {
      return FRIDAY;
    }
    if (SATURDAY.dayOfWeek.equalsIgnoreCase(name)) {
      return SATURDAY;
    }

    throw new IllegalArgumentException("Invalid WeekdayCodes name: " + name);
  }

  /**
   * Maps ids 10–16 back to days. Unlike forName, any other value returns null instead of throwing,
   * so callers must check the result.
   */
  public static WeekdayCodes fromInteger(int x) {
    switch (x) {
      case 10:
        return SUNDAY;
      case 11:
        return MONDAY;
      case 12:
        return TUESDAY;
      case 13:
        return WEDNESDAY;
      case 14:
        return THURSDAY;
      case 15:
        return FRIDAY;
      case 16:
        return SATURDAY;
    }
    return null;
  }
}
