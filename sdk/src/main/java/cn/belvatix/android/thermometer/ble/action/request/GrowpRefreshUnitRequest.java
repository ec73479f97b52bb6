/*
 * Writes the fixed REFRESH_UNIT_GROWP bytes to the refresh-setting characteristic inherited from
 * BaseRefreshRequest.
 */
package cn.belvatix.android.thermometer.ble.action.request;

import cn.belvatix.android.thermometer.ble.utils.CustomServiceUtil;

public class GrowpRefreshUnitRequest extends BaseRefreshRequest {

    public GrowpRefreshUnitRequest() {
        this.value = CustomServiceUtil.REFRESH_UNIT_GROWP;
    }
}
