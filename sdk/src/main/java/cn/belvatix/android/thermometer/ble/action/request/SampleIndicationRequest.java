/*
 * Sets indication on the sample data characteristic, carrying the caller's bytes as the payload
 * instead of a boolean flag.
 */
package cn.belvatix.android.thermometer.ble.action.request;

import cn.belvatix.android.thermometer.ble.Constants;

public class SampleIndicationRequest extends BleRequest {
    public SampleIndicationRequest(byte[] value) {
        characteristicUUID = Constants.UUID_SAMPLE_DATA;
        actionType = BleRequestActionType.SET_INDICATION;
        valueType = BleRequestValueType.BYTE;
        this.value = value;
    }
}
