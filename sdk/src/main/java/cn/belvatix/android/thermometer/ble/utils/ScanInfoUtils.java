package cn.belvatix.android.thermometer.ble.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class ScanInfoUtils {

    private static final String VERSION_FLAG = "VERSION_FLAG";

    /**
     * Returns true when the scan record has a non-zero byte 14 and a zero byte 16,
     * meaning the device should not be connected to.
     */
    public static boolean doNotConnect(byte[] scanRecord) {
        // Bytes 14 and 16 are compared as signed, so 0x80 to 0xFF in byte 14 count as not
        // positive. Records shorter than 17 bytes give false.
        if (scanRecord != null && scanRecord.length >= 17 && scanRecord[14] > 0) {
            return scanRecord[16] == 0;
        }

        return false;
    }


    /**
     * Stores whether the scanned device is an old firmware version.
     */
    public static void setVersionFlag(Context context, byte[] scanRecord) {

        SharedPreferences sharedPreferences = context.getSharedPreferences(VERSION_FLAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // A null or short record stores false, overwriting any earlier flag.
        if (scanRecord == null || scanRecord.length < 17)
            editor.putBoolean(VERSION_FLAG, false);
        else {
            // True when byte 16 is above 1, or when bytes 14 and 16 are both zero.
            if (scanRecord[16] > 1 || (scanRecord[14] == 0 && scanRecord[16] == 0))
                editor.putBoolean(VERSION_FLAG, true);
            else
                editor.putBoolean(VERSION_FLAG, false);
        }

        editor.apply();
    }

    public static boolean isOldVersionFlag(Context context) {

        SharedPreferences settings = context.getSharedPreferences(VERSION_FLAG, Context.MODE_PRIVATE);

        return settings.getBoolean(VERSION_FLAG, false);
    }
}
