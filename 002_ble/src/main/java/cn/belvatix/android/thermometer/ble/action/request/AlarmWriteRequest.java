/*
 * Builds a write request that sends the caller's byte array to the custom data characteristic,
 * typed as raw bytes.
 */
package cn.belvatix.android.thermometer.ble.action.request;

import cn.belvatix.android.thermometer.ble.Constants;

public class AlarmWriteRequest extends BleRequest {
    public AlarmWriteRequest(byte[] value) {
        characteristicUUID = Constants.UUID_CUSTOM_DATA;
        actionType = BleRequestActionType.WRITE;
        valueType = BleRequestValueType.BYTE;
        this.value = value;
    }
}
