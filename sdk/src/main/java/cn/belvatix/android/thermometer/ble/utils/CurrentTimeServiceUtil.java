package cn.belvatix.android.thermometer.ble.utils;

import com.basic.util.TimeUtil;

import java.util.Calendar;

/**
 * The Current Time characteristic (year low byte first, month 1-12, day, hour, minute, second,
 * day of week 1 = Monday .. 7 = Sunday, fractions, adjust reason), in the phone's time zone.
 */
public class CurrentTimeServiceUtil {

    /**
     * Time update control point command "get reference update", written before the time is read.
     */
    public static final byte[] READ = new byte[]{0x01};

    /**
     * @param timestamp seconds since the epoch
     * @param dayOfWeek a Calendar.DAY_OF_WEEK value (1 = Sunday)
     */
    public static byte[] getDate(int timestamp, int dayOfWeek) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(TimeUtil.getTimeInMillis(timestamp));
        int year = calendar.get(Calendar.YEAR);
        return new byte[]{
                (byte) year, (byte) (year >> 8),
                (byte) (calendar.get(Calendar.MONTH) + 1),
                (byte) calendar.get(Calendar.DAY_OF_MONTH),
                (byte) calendar.get(Calendar.HOUR_OF_DAY),
                (byte) calendar.get(Calendar.MINUTE),
                (byte) calendar.get(Calendar.SECOND),
                (byte) ((dayOfWeek + 5) % 7 + 1),
                0, 0};
    }

    /**
     * Seconds since the epoch, or 0 when the value is too short to hold a time.
     */
    public static int getTimestamp(byte[] value) {
        if (value == null || value.length < 7) {
            return 0;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set((value[0] & 0xFF) | (value[1] & 0xFF) << 8, value[2] - 1, value[3], value[4], value[5], value[6]);
        return TimeUtil.getTimestamp(calendar.getTimeInMillis());
    }
}
