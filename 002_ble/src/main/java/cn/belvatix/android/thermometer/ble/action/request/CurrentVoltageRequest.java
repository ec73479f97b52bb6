/*
 * Reads the custom data characteristic, hands the reply to CustomServiceUtil as the current
 * voltage, and logs it in hex.
 */
package cn.belvatix.android.thermometer.ble.action.request;

import android.content.Context;

import cn.belvatix.android.thermometer.ble.utils.CustomServiceUtil;

import com.basic.util.ClsUtil;
import com.orhanobut.logger.Logger;

public class CurrentVoltageRequest extends BaseCustomReadRequest {

    @Override
    public boolean analyzeData(Context context, byte[] value) {
        // Stored before the null check, so a null reply still reaches CustomServiceUtil; only the
        // log is skipped.
        CustomServiceUtil.setCurrentVoltage(context, value);
        if (value != null) {
            Logger.i("ble get voltage : " + ClsUtil.Bytes2HexString(value));
        }
        return true;
    }
}
