/*
 * Reads the custom data characteristic, hands the reply to CustomServiceUtil as indoor
 * temperature, and logs it in hex.
 */
package cn.belvatix.android.thermometer.ble.action.request;

import android.content.Context;

import cn.belvatix.android.thermometer.ble.utils.CustomServiceUtil;

import com.basic.util.ClsUtil;
import com.orhanobut.logger.Logger;

public class IndoorTemperatureRequest extends BaseCustomReadRequest {

    @Override
    public boolean analyzeData(Context context, byte[] value) {
        // Runs before the null check, so a null reply is passed on as well; the method returns
        // true either way.
        CustomServiceUtil.setIndoorTemperature(context, value);
        if (value != null) {
            Logger.i("ble get indoor temperature : " + ClsUtil.Bytes2HexString(value));
        }
        return true;
    }
}
