package com.basic.util;

/**
 * Byte helpers; multi-byte values are little-endian, as the device sends them.
 */
public class ByteUtil {

    /**
     * Reads bytes [0] and [1] as a little-endian short.
     */
    public static short getShort(byte[] bytes) {
        // Only the low byte is masked, so the high byte's sign carries through. For example,
        // {0x34, 0x12} gives 0x1234.
        return (short) ((bytes[0] & 0xff) | (bytes[1] << 8));
    }

    /**
     * Packs each pair of bytes into a little-endian short; a trailing odd byte is dropped. Null gives null.
     */
    public static short[] toShorts(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        // An empty or one-byte array gives an empty result.
        short[] shorts = new short[bytes.length / 2];
        for (int i = 0; i < shorts.length; i++) {
            shorts[i] = getShort(new byte[]{bytes[2 * i], bytes[2 * i + 1]});
        }
        return shorts;
    }
}
