/*
 * Decodes a thermometer measurement packet held in a byte array: byte 0 carries flags, bytes 1 to
 * 3 a 24-bit mantissa, byte 4 a signed power-of-ten exponent, bytes 5 to 11 an optional date and
 * time, and byte 12 a further flag byte. Every method is static and keeps no state;
 * decodeTemperature assembles and sign-extends the mantissa through the two private helpers, and
 * the check methods compare the three mantissa bytes against a fixed marker value.
 */
package cn.belvatix.android.thermometer.ble.utils;

import com.basic.util.ByteUtil;
import com.basic.util.TimeUtil;
import com.orhanobut.logger.Logger;

import java.util.Calendar;

/**
 * Description: Thermometer Health Thermometer Service utils
 */

public class HealthThermometerServiceUtil {

    /**
     * Keeps only the low 24 bits, the width of the mantissa.
     */
    private static final int HIDE_MSB_8BITS_OUT_OF_32BITS = 0x00FFFFFF;
    private static final int HIDE_MSB_8BITS_OUT_OF_16BITS = 0xFF;
    private static final int SHIFT_LEFT_8BITS = 8;
    private static final int SHIFT_LEFT_16BITS = 16;
    /**
     * Bit 23, the sign bit of the 24-bit mantissa.
     */
    private static final int GET_BIT24 = 0x00800000;

    private static final int FIRST_BIT_MASK = 0x01;
    private static final int SECOND_BIT_MASK = 0x02;
    private static final int THIRD_BIT_MASK = 0x04;

    public static boolean checkOver(byte[] values){
        return checkSpecialValue(values, (byte) 0xff);
    }

    public static boolean checkMeasuring(byte[] values){
        return checkSpecialValue(values, (byte) 0xee);
    }

    /**
     * True only when bytes 1, 2 and 3 all equal special; a null array or one of four bytes or
     * fewer gives false.
     */
    private static boolean checkSpecialValue(byte[] values, byte special){
        boolean result = true;
        if (values == null || values.length <= 4){
            result = false;
        } else {
            for (int i = 1; i <= 3; i++){
                if (values[i] != special){
                    result = false;
                }
            }
        }
        return result;
    }

    public static int getTimestamp(byte[] values){
        int result = 0;
        if (values.length > 0){
            byte flag = values[0];
            // Flag bit 1 marks that a date and time sit at bytes 5 to 11; without it the result
            // stays 0.
            if ((flag & SECOND_BIT_MASK) != 0){
                int year = ByteUtil.getShort(new byte[]{values[5], values[6]});
                int month = values[7];
                int day = values[8];
                int hour = values[9];
                int min = values[10];
                int sec = values[11];
                Calendar calendar = Calendar.getInstance();
                // Byte 7 is read as a month counted from 1, while Calendar counts months from 0,
                // hence the minus one.
                calendar.set(year, month - 1, day, hour, min, sec);
                result = TimeUtil.getTimestamp(calendar.getTimeInMillis());
            }
        }
        return result;
    }

    public static int getValue(byte[] values) {
        return decodeTemperature(values);
    }

    public static int decodeTemperature(byte[] values) {
        byte flag = values[0];
        byte exponential = values[4];
        short mantissaLSB = convertNegativeByteToPositiveShort(values[1]);
        short mantissaMSB = convertNegativeByteToPositiveShort(values[2]);
        short mantissaVSB = convertNegativeByteToPositiveShort(values[3]);
        // Bytes are little-endian: 0x72, 0x01, 0x00 at indexes 1 to 3 give 0x000172, which is 370.
        int mantissa = ((mantissaVSB << SHIFT_LEFT_16BITS) | (mantissaMSB << SHIFT_LEFT_8BITS) | mantissaLSB) & HIDE_MSB_8BITS_OUT_OF_32BITS;

        //convert a negative 24-bit mantissa from two's complement
        mantissa = getTwosComplimentOfNegativeMantissa(mantissa);
        // With exponent byte 0xFF, which is -1, a mantissa of 370 becomes 37.0.
        double temperatureValue = (mantissa * Math.pow(10, exponential));

        //Convert temperature value of Fahrenheit to Celsius
        if((flag & FIRST_BIT_MASK) != 0){
            temperatureValue = (temperatureValue-32)*(5/9.0);
        }
        // Returns hundredths of a degree Celsius: 37.0 gives 3700, and 98.6 with flag bit 0 set is
        // first converted to 37.0, also giving 3700.
        return (int) Math.round(temperatureValue * 100);
    }

    private static short convertNegativeByteToPositiveShort(byte octet) {
        if(octet < 0) {
            // Masking undoes sign extension, so byte 0xFE, read as -2, becomes 254 before it is
            // shifted.
            return (short) (octet & HIDE_MSB_8BITS_OUT_OF_16BITS);
        } else {
            return octet;
        }
    }

    private static int getTwosComplimentOfNegativeMantissa(int mantissa) {
        // Tests bit 23 (mask 0x800000) as the sign, then negates: ~m masked to 24 bits, plus one.
        if ((mantissa & GET_BIT24) != 0) {
            // For 0xFFFFFE the inverted low 24 bits equal 1, plus one gives 2, and the sign flip
            // gives -2.
            return ((((~mantissa) & HIDE_MSB_8BITS_OUT_OF_32BITS) + 1) * (-1));
        } else {
            return mantissa;
        }
    }

    public static int getCalculateFlag(byte[] values){
        int result = 0;
        if (values == null || values.length <= 12) {
            return result;
        }
        byte flag = values[12];
        // THIRD_BIT_MASK shifted left by 5 is 0x80, so this tests bit 7 of byte 12.
        if ((flag & (THIRD_BIT_MASK << 5)) != 0){
            // The low seven bits are returned, so 0x85 gives 5; a clear bit 7 or an array of 12
            // bytes or fewer gives 0.
            result = flag & 0x7f;
            Logger.i("calculate flag : " + result);
        }
        return result;
    }

}
