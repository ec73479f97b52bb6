/*
 * Reads the unit setting and stores it through UnitServiceUtil.
 */
package cn.belvatix.android.thermometer.ble.action.request;

import android.content.Context;

import cn.belvatix.android.thermometer.ble.BleCallback;
import cn.belvatix.android.thermometer.ble.utils.UnitServiceUtil;

public class UnitReadRequest extends BaseCustomReadRequest {

    @Override
    public boolean analyzeData(Context context, byte[] bytes) {
        currentBleStatus = BleCallback.BleStatus.GET_UNIT;
        UnitServiceUtil.setData(context, bytes);
        // The value is read back after setData, so object holds what was stored rather than the
        // raw reply bytes.
        object = UnitServiceUtil.getData(context);
        return super.analyzeData(context, bytes);
    }
}
