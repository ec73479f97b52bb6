/*
 * Writes QUIT_DEBUG to the refresh characteristic through BaseRefreshRequest.
 */
package cn.belvatix.android.thermometer.ble.action.request;

import cn.belvatix.android.thermometer.ble.utils.CustomServiceUtil;

public class QuitDebugModeRequest extends BaseRefreshRequest {
    public QuitDebugModeRequest() {
        value = CustomServiceUtil.QUIT_DEBUG;
    }
}
