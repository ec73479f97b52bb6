/*
 * Writes REFRESH_INDOOR_TEMPERATURE to the refresh characteristic; BaseRefreshRequest supplies the
 * target and the byte-write type.
 */
package cn.belvatix.android.thermometer.ble.action.request;

import cn.belvatix.android.thermometer.ble.utils.CustomServiceUtil;

public class RefreshIndoorTemperature extends BaseRefreshRequest {
    public RefreshIndoorTemperature() {
        value = CustomServiceUtil.REFRESH_INDOOR_TEMPERATURE;
    }
}
