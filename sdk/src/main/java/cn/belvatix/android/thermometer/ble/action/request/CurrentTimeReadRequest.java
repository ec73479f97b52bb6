/*
 * Reads the device's current time characteristic and compares it with the time the caller says was
 * written earlier. The reply is decoded by CurrentTimeServiceUtil.getTimestamp, and analyzeData
 * succeeds only when the two values differ by 300 or less.
 */
package cn.belvatix.android.thermometer.ble.action.request;

import android.content.Context;

import cn.belvatix.android.thermometer.ble.Constants;
import cn.belvatix.android.thermometer.ble.utils.CurrentTimeServiceUtil;

import com.orhanobut.logger.Logger;

public class CurrentTimeReadRequest extends BleRequest {
    /**
     * The expected time, in the same units that getTimestamp returns, so the two can be subtracted
     * directly.
     */
    private int currentTime;

    public CurrentTimeReadRequest(int currentTime) {
        characteristicUUID = Constants.UUID_CURRENT_TIME;
        actionType = BleRequestActionType.READ;
        valueType = BleRequestValueType.NO_VALUE;
        this.currentTime = currentTime;
    }

    @Override
    public boolean analyzeData(Context context, byte[] value) {
        int bleTimestamp = CurrentTimeServiceUtil.getTimestamp(value);
        // Absolute gap, so a device clock ahead or behind counts alike; for example 1000 expected
        // and 1250 read gives 250, which passes, while 1400 gives 400 and fails.
        int offset = Math.abs(currentTime - bleTimestamp);
        Logger.i("ble get current time data : " + bleTimestamp + " , " + "set current time data : " + currentTime + " , " + "interval : " + offset);
        //判断两个时间值是否基本相同
        if (offset <= 300) {
            //ble读取时间与系统时间成功
            Logger.i("ble set current time successfully！");
            return true;
        } else {
            //ble读取时间与系统时间不同
            Logger.i("ble set current time failed！");
            return false;
        }
    }
}
