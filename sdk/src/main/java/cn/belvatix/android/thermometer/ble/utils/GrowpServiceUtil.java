package cn.belvatix.android.thermometer.ble.utils;

import com.basic.util.ByteUtil;
import com.basic.util.TimeUtil;

import java.util.Calendar;

public class GrowpServiceUtil {

    private static final int HIDE_MSB_8BITS_OUT_OF_32BITS = 0x00FFFFFF;
    private static final int HIDE_MSB_8BITS_OUT_OF_16BITS = 0x00FF;
    private static final int SHIFT_LEFT_8BITS = 8;

    private static final int SECOND_BIT_MASK = 2;

    /**
     * Returns 0 when the array is empty or flag bit 0x02 is clear; otherwise bytes 3 to 9 must be
     * present. Time is built in the default time zone.
     */
    public static int getTimestamp(byte[] measurement) {

        if (measurement.length > 0) {
            final byte flag = measurement[0];

            if ((flag & SECOND_BIT_MASK) != 0) {
                final int year = ByteUtil.getShort(new byte[]{measurement[3], measurement[4]});
                final int month = measurement[5];
                final int day = measurement[6];
                final int hour = measurement[7];
                final int min = measurement[8];
                final int sec = measurement[9];

                Calendar calendar = Calendar.getInstance();
                // The month arrives 1-based; Calendar months are 0-based.
                calendar.set(year, month - 1, day, hour, min, sec);

                return TimeUtil.getTimestamp(calendar.getTimeInMillis());
            }
        }

        return 0;
    }

    /**
     * Bytes 1 (low) and 2 (high) form an unsigned 16-bit value in hundredths: 0x10, 0x27 gives
     * 10000, so 100.0.
     */
    public static double getWeight(byte[] data) {
        short lowByte;    // MANTISSA LSB.
        short highByte;    // MANTISSA 16-bit.

        lowByte = convertNegativeByteToPositiveShort(data[1]);
        highByte = convertNegativeByteToPositiveShort(data[2]);

        // [highByte, lowByte] --> [high, low].
        int weightValue = highByte << SHIFT_LEFT_8BITS | lowByte;
        weightValue = weightValue & HIDE_MSB_8BITS_OUT_OF_32BITS;

        return weightValue * 0.01;
    }

    /**
     * Bytes 13 (low) and 14 (high) hold tenths, so the array needs at least 15 bytes: 0xE8, 0x03
     * gives 1000, so 100.0.
     */
    public static double getHeight(byte[] data) {
        short lowByte;    // MANTISSA LSB.
        short highByte;    // MANTISSA 16-bit.

        lowByte = convertNegativeByteToPositiveShort(data[13]);
        highByte = convertNegativeByteToPositiveShort(data[14]);

        // [highByte, lowByte] --> [high, low].
        int heightValue = highByte << SHIFT_LEFT_8BITS | lowByte;
        heightValue = heightValue & HIDE_MSB_8BITS_OUT_OF_32BITS;

        return heightValue * 0.1;
    }

    /**
     * Returns the byte as unsigned: -1 becomes 255.
     */
    private static short convertNegativeByteToPositiveShort(byte b) {

        if (b < 0) {
            return (short) (b & HIDE_MSB_8BITS_OUT_OF_16BITS);
        } else {
            return b;
        }
    }
}
