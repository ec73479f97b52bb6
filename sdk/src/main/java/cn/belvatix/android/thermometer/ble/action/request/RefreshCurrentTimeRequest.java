/*
 * Writes CurrentTimeServiceUtil.READ as bytes to the time update control point; it targets that
 * characteristic rather than the refresh one, so it extends BleRequest directly.
 */
package cn.belvatix.android.thermometer.ble.action.request;

import cn.belvatix.android.thermometer.ble.Constants;
import cn.belvatix.android.thermometer.ble.utils.CurrentTimeServiceUtil;

public class RefreshCurrentTimeRequest extends BleRequest {
    public RefreshCurrentTimeRequest() {
        characteristicUUID = Constants.UUID_TIME_UPDATE_CONTROL_POINT;
        actionType = BleRequestActionType.WRITE;
        valueType = BleRequestValueType.BYTE;
        value = CurrentTimeServiceUtil.READ;
    }
}
