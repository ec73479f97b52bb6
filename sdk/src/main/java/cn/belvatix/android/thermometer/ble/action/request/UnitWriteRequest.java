/*
 * Writes caller-supplied unit bytes to the refresh-setting characteristic.
 */
package cn.belvatix.android.thermometer.ble.action.request;

import android.content.Context;

import cn.belvatix.android.thermometer.ble.BleCallback;

public class UnitWriteRequest extends BaseRefreshRequest {

    public UnitWriteRequest(byte[] value) {
        this.value = value;
    }

    @Override
    public boolean analyzeData(Context context, byte[] bytes) {
        // Tags the status as SET_UNIT before delegating; the parent's result is returned as is.
        currentBleStatus = BleCallback.BleStatus.SET_UNIT;
        return super.analyzeData(context, bytes);
    }
}
