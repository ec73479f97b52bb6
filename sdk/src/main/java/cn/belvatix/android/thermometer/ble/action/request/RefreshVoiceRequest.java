/*
 * Writes the fixed REFRESH_VOICE bytes to the refresh-setting characteristic.
 */
package cn.belvatix.android.thermometer.ble.action.request;

import cn.belvatix.android.thermometer.ble.utils.CustomServiceUtil;

public class RefreshVoiceRequest extends BaseRefreshRequest {

    public RefreshVoiceRequest() {
        this.value = CustomServiceUtil.REFRESH_VOICE;
    }
}
