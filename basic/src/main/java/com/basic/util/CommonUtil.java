package com.basic.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class CommonUtil {

    /**
     * Same packing as {@link ByteUtil#toShorts(byte[])}: little-endian pairs.
     */
    public static short[] convertByteArray2ShortArray(byte[] bytes) {
        return ByteUtil.toShorts(bytes);
    }

    public static float convertDoubleToFloat(double value) {
        // A double beyond float range becomes infinity. Other values may lose precision.
        return (float) value;
    }

    /**
     * Scales the value and rounds it, e.g. (0.24f, 100) gives 24.
     */
    public static int convertFloatToInt(float value, int times) {
        // Rounds rather than truncates. Products beyond int range clamp to Integer.MIN_VALUE or
        // MAX_VALUE.
        return Math.round(value * times);
    }

    /**
     * Reads the stream to its end; the stream is left open.
     */
    public static byte[] convertInputStreamToByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        // Only -1 ends the loop. A zero-length read just repeats.
        while ((len = is.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    /**
     * True when the default locale's language is Chinese.
     */
    public static boolean isChinese() {
        // Only the language is compared, so every Chinese region and script counts.
        return "zh".equals(Locale.getDefault().getLanguage());
    }
}
