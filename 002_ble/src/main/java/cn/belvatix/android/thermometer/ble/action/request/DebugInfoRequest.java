/*
 * Reads the custom data characteristic, passes the reply to CustomServiceUtil as debug info, and
 * logs it in hex.
 */
package cn.belvatix.android.thermometer.ble.action.request;

import android.content.Context;

import cn.belvatix.android.thermometer.ble.utils.CustomServiceUtil;

import com.basic.util.ClsUtil;
import com.orhanobut.logger.Logger;

public class DebugInfoRequest extends BaseCustomReadRequest {
    @Override
    public boolean analyzeData(Context context, byte[] value) {
        // Called before the null check, so a null reply is stored too; only logging is skipped.
        CustomServiceUtil.setDebugInfo(context, value);
        if (value != null) {
            Logger.i("ble get debugInfo : " + ClsUtil.Bytes2HexString(value));
        }
        return true;
    }
}
