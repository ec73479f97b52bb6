package cn.belvatix.android.thermometer.ble.action.request;

import android.content.Context;

import cn.belvatix.android.thermometer.ble.BleCallback;
import cn.belvatix.android.thermometer.ble.utils.BatteryServiceUtil;
import cn.belvatix.be.model.DeviceType;

/**
 * Reads the scale's battery level from the custom read characteristic, after the
 * GET_WEIGHT_BATTERY command; reports GET_WEIGHT_BATTERY with the level.
 */
public class GrowpBatteryReadRequest extends BaseCustomReadRequest {

    @Override
    public boolean analyzeData(Context context, byte[] value) {
        // An empty or null answer makes the queue read the level again.
        if (value == null || value.length == 0) {
            return false;
        }
        int level = value[0] & 0xFF;
        // Always stored under GROWP, whatever deviceType the request carries.
        BatteryServiceUtil.setBatteryLevel(context, level, DeviceType.GROWP);
        currentBleStatus = BleCallback.BleStatus.GET_WEIGHT_BATTERY;
        object = level;
        return true;
    }
}
