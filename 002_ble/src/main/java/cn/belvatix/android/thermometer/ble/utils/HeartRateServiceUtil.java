package cn.belvatix.android.thermometer.ble.utils;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Description: Heart Rate Service Utils
 */

public class HeartRateServiceUtil {

    public static int getValue(BluetoothGattCharacteristic characteristic){
        // Bit 0 of the received flags byte selects the format: set means a 16-bit value, clear
        // means 8-bit.
        int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        int format;

        if ((flag & 0x01) != 0){
            format = BluetoothGattCharacteristic.FORMAT_UINT16;
        }else {
            format = BluetoothGattCharacteristic.FORMAT_UINT8;
        }

        // Reads from offset 1, skipping the leading byte.
        return characteristic.getIntValue(format, 1);
    }

}
