package com.basic.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Timestamps are epoch seconds (int); "millis" are epoch milliseconds.
 */
public class TimeUtil {

    private static final String SHOW_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static int getTimestamp(long millis) {
        // Truncates, so 1999 ms gives 1. An int holds epoch seconds only until 2038.
        return (int) (millis / 1000);
    }

    public static long getTimeInMillis(int timestamp) {
        // The 1000L makes the product long. In int arithmetic it would overflow past about 24
        // days.
        return timestamp * 1000L;
    }

    /**
     * Local midnight (default time zone) of the day the given time falls on.
     */
    public static long getDateBeginTimeInMillis(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static String getTimeInMillisShow(long millis) {
        // A new SimpleDateFormat is made on each call, as that class is not thread-safe.
        return new SimpleDateFormat(SHOW_FORMAT, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Date with weekday and time to the second, in the default locale and the user's 12/24-hour setting.
     */
    public static String showFullFormat(Context context, Date date) {
        // These are skeletons, not patterns. getBestDateTimePattern orders and punctuates the
        // fields for the locale, and "a" adds AM/PM to the 12-hour form.
        String skeleton = DateFormat.is24HourFormat(context) ? "yyyyMMMMdEEEEHHmmss" : "yyyyMMMMdEEEEhhmmssa";
        String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static String getDefaultTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Java zone id of a backend time zone code; an unknown code gives the default zone id.
     */
    public static String getTimeZoneIdFromInt(int code) {
        // Linear scan of the code table. Note that this falls back to the device zone, while
        // TimeZone.fromString falls back to UTC.
        for (cn.belvatix.be.model.TimeZone timeZone : cn.belvatix.be.model.TimeZone.values()) {
            if (timeZone.getValue() == code) {
                return timeZone.getId();
            }
        }
        return getDefaultTimeZoneId();
    }

    /**
     * Moves a timestamp taken in the zone orgTimeZoneId to the one showing the same wall-clock time in
     * destTimeZoneId, e.g. 08:00 in Asia/Shanghai becomes 08:00 in Europe/London (8 hours later in winter).
     */
    public static int getTimeByTimeZone(String orgTimeZoneId, String destTimeZoneId, int timestamp) {
        // An unknown zone id makes getTimeZone return GMT rather than fail.
        Calendar org = Calendar.getInstance(TimeZone.getTimeZone(orgTimeZoneId));
        org.setTimeInMillis(getTimeInMillis(timestamp));
        Calendar dest = Calendar.getInstance(TimeZone.getTimeZone(destTimeZoneId));
        // clear() zeroes the milliseconds the instance took from the current time, so the result
        // is whole seconds.
        dest.clear();
        dest.set(org.get(Calendar.YEAR), org.get(Calendar.MONTH), org.get(Calendar.DAY_OF_MONTH),
                org.get(Calendar.HOUR_OF_DAY), org.get(Calendar.MINUTE), org.get(Calendar.SECOND));
        return getTimestamp(dest.getTimeInMillis());
    }
}
