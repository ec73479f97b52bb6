/*
 * Writes TRIGGER_BEEP to the refresh characteristic through BaseRefreshRequest.
 */
package cn.belvatix.android.thermometer.ble.action.request;

import cn.belvatix.android.thermometer.ble.utils.CustomServiceUtil;

public class TriggerBeepRequest extends BaseRefreshRequest {
    public TriggerBeepRequest() {
        value = CustomServiceUtil.TRIGGER_BEEP;
    }
}
