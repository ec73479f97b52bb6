package cn.belvatix.android.thermometer.ble.utils;

import android.content.Context;
import android.text.TextUtils;

import cn.belvatix.be.model.DeviceType;

/**
 * Firmware (software revision), hardware revision and serial number last read from each device
 * type; empty when none was read.
 */
public class DeviceInformationServiceUtil {

    private static final String PREFS = "DEVICE_INFORMATION";
    private static final String FIRMWARE = "FIRMWARE_VERSION";
    private static final String HARDWARE = "HARDWARE_VERSION";
    private static final String SN = "SN";

    public static void setFirmwareVersion(Context context, String version, DeviceType deviceType) {
        put(context, FIRMWARE + deviceType, version);
    }

    public static String getFirmwareVersion(Context context, DeviceType deviceType) {
        return get(context, FIRMWARE + deviceType);
    }

    public static void setHardwareVersion(Context context, String version, DeviceType deviceType) {
        put(context, HARDWARE + deviceType, version);
    }

    public static String getHardwareVersion(Context context, DeviceType deviceType) {
        return get(context, HARDWARE + deviceType);
    }

    public static void setSN(Context context, String sn, DeviceType deviceType) {
        put(context, SN + deviceType, sn);
    }

    public static String getSN(Context context, DeviceType deviceType) {
        return get(context, SN + deviceType);
    }

    /**
     * True when the device's stored firmware is older than firmwareVersion, comparing the runs of
     * digits in order ("V1.2.10" is newer than "V1.2.9"); false when either is unknown.
     */
    public static boolean needOta(DeviceType deviceType, Context context, String firmwareVersion) {
        String current = getFirmwareVersion(context, deviceType);
        if (TextUtils.isEmpty(current) || TextUtils.isEmpty(firmwareVersion)) {
            return false;
        }
        String[] have = current.replaceAll("^\\D+", "").split("\\D+");
        String[] want = firmwareVersion.replaceAll("^\\D+", "").split("\\D+");
        for (int i = 0; i < Math.max(have.length, want.length); i++) {
            long h = i < have.length && !have[i].isEmpty() ? Long.parseLong(have[i]) : 0;
            long w = i < want.length && !want[i].isEmpty() ? Long.parseLong(want[i]) : 0;
            if (h != w) {
                return h < w;
            }
        }
        return false;
    }

    /**
     * The ear thermometer's debug info is read only once its firmware is known, that is from its
     * second connection on.
     */
    public static boolean canEarmoGetDebugInfo(Context context) {
        return !TextUtils.isEmpty(getFirmwareVersion(context, DeviceType.SMARTTHERMO));
    }

    private static void put(Context context, String key, String value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    private static String get(Context context, String key) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
    }
}
