package cn.belvatix.android.thermometer.ble.action.request;

import android.content.Context;

import cn.belvatix.android.thermometer.ble.Constants;
import cn.belvatix.android.thermometer.ble.utils.CurrentTimeServiceUtil;

import com.basic.util.TimeUtil;
import com.orhanobut.logger.Logger;

/**
 * Reads the device clock before it is set, and keeps how far the phone's clock is ahead of it,
 * so readings stored with the old device clock can be moved to phone time.
 */
public class ReadDeviceTimeRequest extends BleRequest {

    /**
     * Static, so it is shared by every connection and holds the last successful read; it is 0
     * until one succeeds.
     */
    public static int deviceTimeOffset;

    public ReadDeviceTimeRequest() {
        characteristicUUID = Constants.UUID_CURRENT_TIME;
        actionType = BleRequestActionType.READ;
        valueType = BleRequestValueType.NO_VALUE;
    }

    @Override
    public boolean analyzeData(Context context, byte[] value) {
        int deviceTime = CurrentTimeServiceUtil.getTimestamp(value);
        // A reply too short to hold a time keeps the previous offset; it does not stop the
        // connect sequence.
        if (deviceTime == 0) {
            return true;
        }
        // Positive when the phone is ahead: a phone timestamp of 1000 and a device timestamp of
        // 940 give 60.
        deviceTimeOffset = TimeUtil.getTimestamp(System.currentTimeMillis()) - deviceTime;
        Logger.i("ble device time : " + deviceTime + ", offset : " + deviceTimeOffset);
        return true;
    }
}
