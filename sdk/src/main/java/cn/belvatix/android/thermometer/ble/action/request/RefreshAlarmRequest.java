/*
 * Writes REFRESH_ALARM to the refresh characteristic through BaseRefreshRequest.
 */
package cn.belvatix.android.thermometer.ble.action.request;

import cn.belvatix.android.thermometer.ble.utils.CustomServiceUtil;

public class RefreshAlarmRequest extends BaseRefreshRequest {
    public RefreshAlarmRequest() {
        value = CustomServiceUtil.REFRESH_ALARM;
    }
}
