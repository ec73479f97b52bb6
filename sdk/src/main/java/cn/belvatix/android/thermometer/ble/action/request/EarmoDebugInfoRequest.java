/*
 * Works like DebugInfoRequest but stores the raw reply with setEarmoDebugInfo; the log line is
 * identical.
 */
package cn.belvatix.android.thermometer.ble.action.request;

import android.content.Context;

import cn.belvatix.android.thermometer.ble.utils.CustomServiceUtil;

import com.basic.util.ClsUtil;
import com.orhanobut.logger.Logger;

public class EarmoDebugInfoRequest extends BaseCustomReadRequest {

    @Override
    public boolean analyzeData(Context context, byte[] bytes) {
        CustomServiceUtil.setEarmoDebugInfo(context, bytes);
        if (bytes != null) {
            Logger.i("ble get debugInfo : " + ClsUtil.Bytes2HexString(bytes));
        }
        // Returns true whatever the reply, null included.
        return true;
    }
}
