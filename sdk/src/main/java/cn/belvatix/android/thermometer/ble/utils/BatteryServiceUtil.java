package cn.belvatix.android.thermometer.ble.utils;

import android.content.Context;

import cn.belvatix.be.model.DeviceType;

/**
 * The last battery level read from each device type, in percent; 0 when none was read.
 */
public class BatteryServiceUtil {

    private static final String KEY = "BATTERY_LEVEL";

    public static void setBatteryLevel(Context context, int level, DeviceType deviceType) {
        context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit().putInt(KEY + deviceType, level).apply();
    }

    public static int getBatteryLevel(Context context, DeviceType deviceType) {
        return context.getSharedPreferences(KEY, Context.MODE_PRIVATE).getInt(KEY + deviceType, 0);
    }
}
