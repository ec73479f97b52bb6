/*
 * Writes the fixed REFRESH_UNIT bytes to the refresh-setting characteristic.
 */
package cn.belvatix.android.thermometer.ble.action.request;

import cn.belvatix.android.thermometer.ble.utils.CustomServiceUtil;

public class RefreshUnitRequest extends BaseRefreshRequest {

    public RefreshUnitRequest() {
        this.value = CustomServiceUtil.REFRESH_UNIT;
    }
}
