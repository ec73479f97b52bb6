package cn.belvatix.android.thermometer.ble.utils;

import android.content.Context;

import com.basic.util.ClsUtil;

/**
 * Commands written to the custom refresh setting characteristic, and what the custom service
 * reports. The command bytes are placeholders chosen once for this project (first byte the
 * command, second its argument); the device stand-in reads them from here. A REFRESH_* command
 * selects what the custom read characteristic answers next: the unit byte (0 Celsius, 1
 * Fahrenheit), the voice level (VoiceServiceUtil.VoiceLevel), the alarm-time packet, the battery
 * level or the debug info.
 */
public class CustomServiceUtil {

    public static final byte[] REFRESH_ALARM = new byte[]{0x01};
    public static final byte[] REFRESH_UNIT = new byte[]{0x02};
    public static final byte[] REFRESH_VOICE = new byte[]{0x03};
    public static final byte[] REFRESH_DEBUG_INFO = new byte[]{0x04};
    public static final byte[] REFRESH_UNIT_GROWP = new byte[]{0x05};
    public static final byte[] GET_WEIGHT_BATTERY = new byte[]{0x06};

    public static final byte[] TRIGGER_BEEP = new byte[]{0x10};
    public static final byte[] ENTER_DEBUG = new byte[]{0x11};
    public static final byte[] QUIT_DEBUG = new byte[]{0x12};
    public static final byte[] DEVICE_SLEEP = new byte[]{0x13};
    public static final byte[] START_GET_DATA = new byte[]{0x14};

    public static final byte[] SET_UNIT_C = new byte[]{0x20, 0x00};
    public static final byte[] SET_UNIT_F = new byte[]{0x20, 0x01};
    public static final byte[] SET_UNIT_KG = new byte[]{0x21, 0x01};
    public static final byte[] SET_UNIT_LBS = new byte[]{0x21, 0x02};
    public static final byte[] SET_UNIT_JIN = new byte[]{0x21, 0x03};
    public static final byte[] SET_UNIT_CM = new byte[]{0x22, 0x01};
    public static final byte[] SET_UNIT_IN = new byte[]{0x22, 0x02};

    public static final byte[] VOICE_QUIET = new byte[]{0x23, 0x01};
    public static final byte[] VOICE_LOW = new byte[]{0x23, 0x02};
    public static final byte[] VOICE_HIGH = new byte[]{0x23, 0x04};

    private static final String DEBUG_INFO = "DEBUG_INFO";

    /**
     * Last indoor temperature sent with an ear thermometer reading, in hundredths of a degree.
     */
    private static short earmoIndoorTemperature = HealthThermometerServiceUtil.ABSOLUTE_ZERO_TEMP;

    public static void setEarmoIndoorTemperature(short indoorTemperature) {
        earmoIndoorTemperature = indoorTemperature;
    }

    /**
     * Debug info is kept as hex, empty when the device sent none.
     */
    public static void setEarmoDebugInfo(Context context, byte[] value) {
        putDebugInfo(context, "EARMO", value);
    }

    public static void setThermometerDebugInfo(Context context, byte[] value) {
        putDebugInfo(context, "THERMOMETER", value);
    }

    private static void putDebugInfo(Context context, String device, byte[] value) {
        context.getSharedPreferences(DEBUG_INFO, Context.MODE_PRIVATE).edit()
                .putString(device, value == null ? "" : ClsUtil.Bytes2HexString(value)).apply();
    }
}
