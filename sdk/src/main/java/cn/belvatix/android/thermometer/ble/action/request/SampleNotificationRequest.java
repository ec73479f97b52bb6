/*
 * Turns notifications from the sample data characteristic on or off; the flag goes in
 * valueBoolean, matching the BOOLEAN value type.
 */
package cn.belvatix.android.thermometer.ble.action.request;

import cn.belvatix.android.thermometer.ble.Constants;

public class SampleNotificationRequest extends BleRequest {
    public SampleNotificationRequest(boolean value) {
        characteristicUUID = Constants.UUID_SAMPLE_DATA;
        actionType = BleRequestActionType.SET_NOTIFICATION;
        valueType = BleRequestValueType.BOOLEAN;
        valueBoolean = value;
    }
}
