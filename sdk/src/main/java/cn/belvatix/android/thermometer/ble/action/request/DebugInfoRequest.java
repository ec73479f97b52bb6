/*
 * Reads device debug info from the custom read characteristic and stores the raw reply through
 * CustomServiceUtil.
 */
package cn.belvatix.android.thermometer.ble.action.request;

import android.content.Context;

import cn.belvatix.android.thermometer.ble.utils.CustomServiceUtil;

import com.basic.util.ClsUtil;
import com.orhanobut.logger.Logger;

public class DebugInfoRequest extends BaseCustomReadRequest {

    @Override
    public boolean analyzeData(Context context, byte[] bytes) {
        // The reply is handed on before the null check, so null replies reach CustomServiceUtil as
        // well.
        CustomServiceUtil.setThermometerDebugInfo(context, bytes);
        if (bytes != null) {
            Logger.i("ble get debugInfo : " + ClsUtil.Bytes2HexString(bytes));
        }
        return true;
    }
}
