/*
 * Static helpers that turn year/month values into millisecond bounds, and format milliseconds and
 * minute counts as text. The parsing helpers never throw: any parse failure returns
 * System.currentTimeMillis() instead. The patterns are shared static strings, but each call builds
 * its own SimpleDateFormat, which uses the default time zone.
 */
package com.zaldania.mobile.util;

import com.zaldania.mobile.common.Time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    private static String yyyyMmPattern = "yyyyMM";
    private static String pattern = "MM/dd/yyyy";
    private static String yyyyMmddHHmmssPattern = "yyyy-MM-dd HH:mm:ss";

    private DateUtil() {

    }

    /**
     * return the date with format which submit to server request
     *
     * @param yyyy,
     *            the selected year
     * @param mm,
     *            the selected month
     * @return the formatted date
     **/
    public static String getFormatedDate(final int yyyy, final int mm) {
        String value = String.valueOf(yyyy);
        // mm is zero-based like Calendar.MONTH, so mm 0 yields the suffix "01" and mm 11 yields
        // "12"; single-digit months get a leading zero.
        final int month = mm + 1;
        if (month < 10) {
            value = value + "0" + month;
        } else {
            value = value + month;
        }
        return value;
    }

    /**
     * Convert date to format yyyyMM
     */
    public static String getYyyyMmFromLong(final long lastModified) {
        final SimpleDateFormat format = new SimpleDateFormat(yyyyMmPattern, Locale.getDefault());
        return format.format(new Date(lastModified));
    }
    /**
     * Convert date to long
     */
    public static long getDateToLong(final String sDate) {
        final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        try {
            // Parses MM/dd/yyyy; malformed or null input lands in the catch, and the method
            // returns the current time.
            final long date = format.parse(sDate).getTime();
            return date;
        } catch (Exception e) {
        }
        return System.currentTimeMillis();
    }

    /**
     * Get current date time
     */
    public static String getCurrentDateTime() {
        final SimpleDateFormat format = new SimpleDateFormat(yyyyMmddHHmmssPattern, Locale.getDefault());
        return format.format(new Date());
    }

    /**
     * Convert from millisecond to date
     */
    public static String convertLong2String(final long sDate) {
        // Zero and negative values return "N/A" instead of a date near the epoch.
        if (sDate <= 0) {
            return "N/A";
        }
        final SimpleDateFormat format = new SimpleDateFormat(pattern);
        String ddate = "";
        try {
            ddate = format.format(new Date(sDate));
        } catch (Exception e) {
        }
        return ddate;
    }

    /**
     * Returns the first day of the given month at 00:00:01 local time; a one-character month is
     * zero-padded before parsing.
     */
    public static long getStartDate(final String yyyy, final String MM, final String dd) {
        String rMm = MM;
        if (rMm.length() == 1) {
            rMm = "0" + rMm;
        }
        final String data = yyyy + "." + rMm + ".01.00.00.01";
        final SimpleDateFormat startDateFormat = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
        try {
            final long startDate = startDateFormat.parse(data).getTime();
            return startDate;
        } catch (Exception e) {
        }
        return System.currentTimeMillis();
    }

    /**
     * Gives midnight on the first of the month through getDateToLong, so bad input yields the
     * current time.
     */
    public static long getStartDate(final String yyyy, final String mm) {
        return getDateToLong(mm + "/01/" + yyyy);
    }

    public static long getEndDate(final String yyyy, final String MM) {
        final SimpleDateFormat endDateFormat = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
        try {
            final Calendar cal = Calendar.getInstance();
            // Calendar months are zero-based, hence MM - 1; the day is set to 1 explicitly so the
            // current day of month cannot roll the date into the next month.
            cal.set(Integer.parseInt(yyyy), Integer.parseInt(MM) - 1, 1);
            // Last day of that month, e.g. 30 for month 4, or 29 for month 2 in a leap year.
            final int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            // The end bound is 23:59:59 on that last day, in the default time zone.
            final String data = yyyy + "." + MM + "." + maxDay + ".23.59.59";
            final long endDate = endDateFormat.parse(data).getTime();
            return endDate;
        } catch (Exception e) {
        }
        return System.currentTimeMillis();
    }

    public static Time convertMinuteToTime(final long minutes) {
        final Time time = new Time();
        time.setMinute(minutes);
        return time;
    }

    /**
     * Format minutes as "Xm", "Xh Ym" or "Xd Yh"
     */
    public static String convertMinuteToHourMinute(final int minutes) {
        String result = null;
        if (minutes < 60) {
            result = minutes + "m";
        } else if (minutes >= 60 && minutes < 24 * 60) {
            // e.g. 135 minutes gives hour 2 and minute 15, so "2h 15m".
            final int hour = minutes / 60;
            final int minute = minutes % 60;
            result = hour + "h " + minute + "m";
        } else if (minutes >= 24 * 60) {
            // From one day up, leftover minutes are dropped: 1500 gives 1 day with 60 minutes
            // left, so "1d 1h". Negative input falls into the first branch, e.g. -5 gives "-5m".
            final int day = minutes / (24 * 60);
            final int h = minutes - (day * 24 * 60);
            final int hour = h / 60;
            result = day + "d " + hour + "h";
        }
        return result;
    }
}
