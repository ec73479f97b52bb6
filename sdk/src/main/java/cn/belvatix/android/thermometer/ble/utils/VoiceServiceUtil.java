/*
 * Reads and stores a per-device voice level, taken from the first byte of a received value or from
 * a string cache keyed by device type, defaulting to the loudest level.
 */
package cn.belvatix.android.thermometer.ble.utils;

import android.content.Context;
import android.text.TextUtils;

import cn.belvatix.be.model.DeviceType;

import com.basic.util.ACache;
import com.orhanobut.logger.Logger;

public class VoiceServiceUtil {

    public static int getVoiceLevel(byte[] value) {
        if (value == null || value.length == 0) {
            return 0;
        } else {
            // The byte is sign-extended, so raw values above 127 come back negative.
            return value[0]; //声音
        }
    }

    public static int getVoiceLevel(Context context, DeviceType deviceType) {
        // The key appends the device type's string form, matching the key setVoiceLevel writes.
        String voice = ACache.get(context).getAsString("voice" + deviceType);
        if (!TextUtils.isEmpty(voice)) {
            try {
                return Integer.parseInt(voice);
            } catch (NumberFormatException e) {
                Logger.e("Voice NA");
            }
        }
        // Reached on a missing or non-numeric cache entry; returns 4.
        return VoiceLevel.MAX.getValue();
    }

    public static void setVoiceLevel(Context context, int val, DeviceType deviceType) {
        ACache.get(context).put("voice" + deviceType, String.valueOf(val));
    }

    public enum VoiceLevel {
        MUTE(1),
        MID(2),
        MAX(4);

        private final int value;

        VoiceLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static VoiceLevel fromValue(Integer voice) {
            for (VoiceLevel v : VoiceLevel.values()) {
                if (v.getValue() == voice) return v;
            }
            // Unmatched values such as 3 fall back to MAX.
            return VoiceLevel.MAX;
        }
    }
}
