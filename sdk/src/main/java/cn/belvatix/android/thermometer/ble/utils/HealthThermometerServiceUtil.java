package cn.belvatix.android.thermometer.ble.utils;

import com.basic.util.ByteUtil;
import com.basic.util.TimeUtil;
import com.orhanobut.logger.Logger;

import java.util.Calendar;

public class HealthThermometerServiceUtil {

    private static final int HIDE_MSB_8BITS_OUT_OF_32BITS = 0x00FFFFFF;
    private static final int HIDE_MSB_8BITS_OUT_OF_16BITS = 0x00FF;
    private static final int SHIFT_LEFT_8BITS = 8;
    private static final int SHIFT_LEFT_16BITS = 16;

    private static final int GET_BIT24 = 0x00800000;

    private static final int FIRST_BIT_MASK = 1;
    private static final int SECOND_BIT_MASK = 2;
    private static final int THIRD_BIT_MASK = 4;

    /**
     * Returned by decodeIndoorTemperature in whole degrees, unlike its normal result in
     * hundredths.
     */
    public static final short ABSOLUTE_ZERO_TEMP = -273;    // 没有保留小数点前.

    public static boolean checkOver(byte[] value) {
        return checkSpecialValue(value, (byte) 0xff);
    }

    public static boolean checkMeasuring(byte[] value) {
        return checkSpecialValue(value, (byte) 0xee);
    }

    /**
     * True only when the array has at least 5 bytes and bytes 1 to 3 all equal mode; null or
     * shorter arrays give false.
     */
    private static boolean checkSpecialValue(byte[] value, byte mode) {
        boolean result = true;

        if (value != null && value.length > 4) {
            for (int i = 1; i <= 3; i++)
                if (value[i] != mode)
                    result = false;
        } else
            result = false;

        return result;
    }

    /**
     * Same layout as the scale's timestamp, but the date sits in bytes 5 to 11; returns 0 for an
     * empty array or when flag bit 0x02 is clear.
     */
    public static int getTimestamp(byte[] measurement) {

        if (measurement.length > 0) {
            final byte flag = measurement[0];

            if ((flag & SECOND_BIT_MASK) > 0) {
                final int year = ByteUtil.getShort(new byte[]{measurement[5], measurement[6]});
                final int month = measurement[7];
                final int day = measurement[8];
                final int hour = measurement[9];
                final int min = measurement[10];
                final int sec = measurement[11];

                Calendar calendar = Calendar.getInstance();
                // Device months are 1-based, Calendar months 0-based.
                calendar.set(year, month - 1, day, hour, min, sec);

                return TimeUtil.getTimestamp(calendar.getTimeInMillis());
            }
        }

        return 0;
    }

    public static int getValue(byte[] measurement) {

        return decodeTemperature(measurement);
    }

    /**
     * Extract the temperature measurement from its 16-bit mantissa. If the
     * Fahrenheit flag is set, the value is converted before being returned.
     *
     * @return - temperature value in hundredths of a degree
     */
    public static int decodeTemperature(byte[] tempData) {
        final byte flag = tempData[0];

        short lowByte;    // MANTISSA LSB.
        short highByte;    // MANTISSA 16-bit.

        // Bytes 1 (low) and 2 (high) are read as unsigned: 0x6E, 0x0E gives 3694, that is 36.94
        // degrees, returned as 3694 when flag bit 0 is clear.
        lowByte = convertNegativeByteToPositiveShort(tempData[1]);
        highByte = convertNegativeByteToPositiveShort(tempData[2]);

        // [highByte, lowByte] --> [high, low]
        int temperatureValue = highByte << SHIFT_LEFT_8BITS | lowByte;
        temperatureValue = temperatureValue & HIDE_MSB_8BITS_OUT_OF_32BITS;
        temperatureValue = getTwosComplimentOfNegativeMantissa(temperatureValue);

        double temperatureInC = temperatureValue / 100.0F;

        // If temperature unit = Fahrenheit, convert to Celsius.
        if ((flag & FIRST_BIT_MASK) != 0)
            temperatureInC = (temperatureInC - 32) * (5.0 / 9);

        return (int) Math.round(temperatureInC * 100);
    }

    public static short decodeIndoorTemperature(byte[] indoorTempData) {
        final byte flag = indoorTempData[0];

        short lowByte;    // MANTISSA LSB.
        short highByte;    // MANTISSA 16-bit.

        lowByte = convertNegativeByteToPositiveShort(indoorTempData[3]);
        highByte = indoorTempData[4];

        // Bytes 3 and 4 equal to 0x00 and 0xFE return the sentinel before any decoding.
        if (lowByte == 0 && highByte == -2)
            return ABSOLUTE_ZERO_TEMP;

        // [highByte, lowByte] --> [high, low]
        int indoorTemperatureValue = highByte << SHIFT_LEFT_8BITS | lowByte;
        // 24-bit数值，取低24位的值.
        indoorTemperatureValue = indoorTemperatureValue & HIDE_MSB_8BITS_OUT_OF_32BITS;
        // 处理负数.
        indoorTemperatureValue = getTwosComplimentOfNegativeMantissa(indoorTemperatureValue);

        double indoorTemperatureInC = indoorTemperatureValue / 100.0F;

        // If temperature unit = Fahrenheit, convert to Celsius.
        if ((flag & FIRST_BIT_MASK) != 0)
            indoorTemperatureInC = (indoorTemperatureInC - 32) * (5.0 / 9);

        return (short) Math.round(indoorTemperatureInC * 100);
    }

    /**
     * Method to convert negative byte value to positive short value.
     *
     * @param b — byte value to convert.
     * @return - converted positive short value.
     */
    private static short convertNegativeByteToPositiveShort(byte b) {

        if (b < 0)
            return (short) (b & HIDE_MSB_8BITS_OUT_OF_16BITS);
        else
            return b;
    }

    /**
     * Method will check if received mantissa is negative 24-bit. If yes, then
     * returns mantissa 2's compliment.
     *
     * @param mantissa - 24-bit mantissa.
     * @return - negative mantissa if mantissa value is negative else same receive
     * mantissa value.
     */
    private static int getTwosComplimentOfNegativeMantissa(int mantissa) {
        if ((mantissa & GET_BIT24) != 0) {
            return (((~mantissa) & HIDE_MSB_8BITS_OUT_OF_32BITS) + 1) * (-1);
        } else {
            return mantissa;
        }
    }

    /**
     * Needs at least 13 bytes; when the top bit of byte 12 is set, its low 7 bits come back, 0 to
     * 127, otherwise 0.
     */
    public static int getCalculateFlag(byte[] data) {
        if (data != null && data.length > 12)
            if ((data[12] & 0x80) != 0) {
                int time = data[12] & 0x7F;
                Logger.i("ble calculate flag : " + time);
                return time;
            }

        return 0;
    }


    /**
     * Bytes 1 to 3 are a 24-bit mantissa, low byte first, and byte 4 a signed power of ten.
     * Mantissa 3694 with exponent -2 is 36.94, returned as 3694.
     */
    public static int getSmartThermoValue(byte[] data) {

        byte exponential = data[4];

        short lowByte;    // MANTISSA LSB.
        short midByte;    // MANTISSA 16-bit.
        short highByte;    // MANTISSA MSB.

        lowByte = convertNegativeByteToPositiveShort(data[1]);
        midByte = convertNegativeByteToPositiveShort(data[2]);
        highByte = convertNegativeByteToPositiveShort(data[3]);

        // [highByte, midByte, lowByte] --> [high, mid, low]
        int mantissa = highByte << SHIFT_LEFT_16BITS | midByte << SHIFT_LEFT_8BITS | lowByte;
        // 24-bit数值，取低24位的值.
        mantissa = mantissa & HIDE_MSB_8BITS_OUT_OF_32BITS;
        // 处理负数.
        mantissa = getTwosComplimentOfNegativeMantissa(mantissa);

        double temperatureValue = mantissa * Math.pow(10, exponential);

        return (int) Math.round(temperatureValue * 100);
    }

    /**
     * Byte 12 is returned signed, so 0x80 and up come back negative; getCalculateFlag reads the
     * same byte.
     */
    public static int getSmartThermoUserId(byte[] data) {
        if (data != null && data.length > 12)
            return data[12];

        return 0;
    }
}
