/*
 * Writes REFRESH_DEBUG_INFO to the refresh characteristic through BaseRefreshRequest.
 */
package cn.belvatix.android.thermometer.ble.action.request;

import cn.belvatix.android.thermometer.ble.utils.CustomServiceUtil;

public class RefreshDebugInfoRequest extends BaseRefreshRequest {
    public RefreshDebugInfoRequest() {
        value = CustomServiceUtil.REFRESH_DEBUG_INFO;
    }
}
