/*
 * Asks to turn notifications on the Growp measurement characteristic on or off, carried as a
 * boolean value rather than as bytes.
 */
package cn.belvatix.android.thermometer.ble.action.request;

import cn.belvatix.android.thermometer.ble.Constants;

public class GrowpNotificationRequest extends BleRequest {

    public GrowpNotificationRequest(boolean open) {
        this.characteristicUUID = Constants.UUID_GROWP_MEASUREMENT;
        this.actionType = BleRequestActionType.SET_NOTIFICATION;
        this.valueType = BleRequestValueType.BOOLEAN;
        this.valueBoolean = open;
    }
}
