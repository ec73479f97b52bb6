/*
 * Writes ENTER_DEBUG to the refresh characteristic through BaseRefreshRequest.
 */
package cn.belvatix.android.thermometer.ble.action.request;

import cn.belvatix.android.thermometer.ble.utils.CustomServiceUtil;

public class EnterDebugModeRequest extends BaseRefreshRequest {
    public EnterDebugModeRequest() {
        value = CustomServiceUtil.ENTER_DEBUG;
    }
}
