/*
 * Turns notifications from the temperature measurement characteristic on or off; the flag goes in
 * valueBoolean.
 */
package cn.belvatix.android.thermometer.ble.action.request;

import cn.belvatix.android.thermometer.ble.Constants;

public class TemperatureNotificationRequest extends BleRequest {
    public TemperatureNotificationRequest(boolean value) {
        characteristicUUID = Constants.UUID_TEMPERATE_MEASUREMENT;
        actionType = BleRequestActionType.SET_NOTIFICATION;
        valueType = BleRequestValueType.BOOLEAN;
        valueBoolean = value;
    }
}
