package com.basic.util;

public class ClsUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hex of the bytes, two digits each, no separators.
     */
    public static String Bytes2HexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking after the shift keeps a negative byte to two digits, e.g. (byte) 0xAB gives
            // "AB".
            sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
        }
        return sb.toString();
    }
}
