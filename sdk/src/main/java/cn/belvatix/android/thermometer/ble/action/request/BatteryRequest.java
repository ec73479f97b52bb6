/*
 * Sets up a read with no payload on the battery level characteristic for one device type. Its
 * parser turns the first byte of the reply into a stored level and a reported status.
 */
package cn.belvatix.android.thermometer.ble.action.request;

import android.content.Context;

import cn.belvatix.android.thermometer.ble.BleCallback;
import cn.belvatix.android.thermometer.ble.Constants;
import cn.belvatix.android.thermometer.ble.utils.BatteryServiceUtil;
import cn.belvatix.be.model.DeviceType;

/**
 * Reads the battery level (percent, one unsigned byte), stores it for the device type and
 * reports GET_BATTERY with the level.
 */
public class BatteryRequest extends BleRequest {

    /**
     * The device type chosen here decides which stored key receives the level.
     */
    public BatteryRequest(DeviceType deviceType) {
        this.deviceType = deviceType;
        characteristicUUID = Constants.UUID_BATTERY_LEVEL;
        actionType = BleRequestActionType.READ;
        valueType = BleRequestValueType.NO_VALUE;
    }

    @Override
    public boolean analyzeData(Context context, byte[] value) {
        // A null or empty reply returns false; any bytes after the first are ignored.
        if (value == null || value.length == 0) {
            return false;
        }
        // The mask stops bytes above 0x7F from turning negative; for example, 0x64 gives 100 and
        // 0xC8 gives 200, not -56.
        int level = value[0] & 0xFF;
        BatteryServiceUtil.setBatteryLevel(context, level, deviceType);
        currentBleStatus = BleCallback.BleStatus.GET_BATTERY;
        // The level is boxed as an Integer so the caller can read it back through getObject.
        object = level;
        return true;
    }
}
