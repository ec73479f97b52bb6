/*
 * Writes DEVICE_SLEEP to the refresh characteristic through BaseRefreshRequest.
 */
package cn.belvatix.android.thermometer.ble.action.request;

import cn.belvatix.android.thermometer.ble.utils.CustomServiceUtil;

public class MakeDeviceSleepRequest extends BaseRefreshRequest {
    public MakeDeviceSleepRequest() {
        value = CustomServiceUtil.DEVICE_SLEEP;
    }
}
