/*
 * Writes REFRESH_CURRENT_VOLTAGE to the refresh characteristic; BaseRefreshRequest supplies the
 * target and the byte-write type.
 */
package cn.belvatix.android.thermometer.ble.action.request;

import cn.belvatix.android.thermometer.ble.utils.CustomServiceUtil;

public class RefreshCurrentVoltageRequest extends BaseRefreshRequest {
    public RefreshCurrentVoltageRequest() {
        value = CustomServiceUtil.REFRESH_CURRENT_VOLTAGE;
    }
}
