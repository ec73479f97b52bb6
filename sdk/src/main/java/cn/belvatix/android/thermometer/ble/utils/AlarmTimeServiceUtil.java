/*
 * Reads fields from a fixed 10-byte record and builds the bytes sent back to the device. Each
 * getter throws a BleException for an array that is null or not exactly 10 bytes long, then reads
 * bytes at fixed positions; generateSendData delegates to the model.
 */
package cn.belvatix.android.thermometer.ble.utils;

import cn.belvatix.android.thermometer.ble.exceptions.BleException;
import cn.belvatix.android.thermometer.ble.model.AlarmTimeModel;

import java.util.Calendar;
import java.util.Date;

public class AlarmTimeServiceUtil {

    public static Date getThermometerSystemTime(byte[] values) throws BleException {
        if (values == null || values.length != 10){
            throw new BleException("alarm time length error");
        }
        // Byte 0 holds the year as an offset from 2000; byte 1 goes unchanged into Calendar's
        // zero-based month, byte 3 is never read, and bytes 4 to 6 give hour, minute and second.
        int year = values[0] + 2000;
        Calendar calendar = Calendar.getInstance();
        calendar.set(
                year,
                values[1],
                values[2],
                values[4],
                values[5],
                values[6]
        );
        return calendar.getTime();
    }

    public static int getAlarmWeek(byte[] values) throws BleException {
        if (values == null || values.length != 10){
            throw new BleException("alarm time length error");
        }
        return values[7];
    }

    public static int getAlarmHour(byte[] values) throws BleException {
        if (values == null || values.length != 10){
            throw new BleException("alarm time length error");
        }
        return values[8];
    }

    public static int getAlarmMin(byte[] values) throws BleException {
        if (values == null || values.length != 10){
            throw new BleException("alarm time length error");
        }
        return values[9];
    }

    public static byte[] generateSendData(AlarmTimeModel model){
        byte[] result;
        if (model == null){
            // With no model, a three-byte array of zeros is returned.
            result = new byte[3];
        } else {
            result = model.generateAlarm();
        }
        return result;
    }
}
