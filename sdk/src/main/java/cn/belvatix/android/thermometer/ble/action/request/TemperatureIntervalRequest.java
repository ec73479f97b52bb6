/*
 * Writes a 16-bit measurement interval to the measurement interval characteristic and also stores
 * an offset on the request. When the write completes, analyzeData marks measurement as started if
 * the interval was 1.
 */
package cn.belvatix.android.thermometer.ble.action.request;

import android.content.Context;

import cn.belvatix.android.thermometer.ble.BleCallback;
import cn.belvatix.android.thermometer.ble.Constants;

import com.orhanobut.logger.Logger;

public class TemperatureIntervalRequest extends BleRequest {
    public TemperatureIntervalRequest(int value, int offset) {
        characteristicUUID = Constants.UUID_MEASUREMENT_INTERVAL;
        actionType = BleRequestActionType.WRITE;
        valueType = BleRequestValueType.UINT16;
        valueInt = value;
        this.offset = offset;
    }

    @Override
    public boolean analyzeData(Context context, byte[] value) {
        // an interval of 1 means the device starts measuring
        if (valueInt == 1) {
            currentBleStatus = BleCallback.BleStatus.MEASURE_START;
            Logger.i("ble start listening temperature");
        }
        // Returns true for any interval; values other than 1 leave currentBleStatus unchanged.
        return true;
    }
}
