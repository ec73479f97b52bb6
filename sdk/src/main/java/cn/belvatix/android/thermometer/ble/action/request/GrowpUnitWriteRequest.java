/*
 * Writes caller-supplied Growp unit bytes to the refresh-setting characteristic.
 */
package cn.belvatix.android.thermometer.ble.action.request;

import android.content.Context;

import cn.belvatix.android.thermometer.ble.BleCallback;

public class GrowpUnitWriteRequest extends BaseRefreshRequest {

    public GrowpUnitWriteRequest(byte[] value) {
        this.value = value;
    }

    @Override
    public boolean analyzeData(Context context, byte[] bytes) {
        // The status is set before delegating to the parent, whose result is returned unchanged.
        currentBleStatus = BleCallback.BleStatus.SET_UNIT_GROWP;
        return super.analyzeData(context, bytes);
    }
}
