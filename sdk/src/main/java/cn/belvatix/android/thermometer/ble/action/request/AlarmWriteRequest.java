/*
 * Describes a byte-valued write of caller-supplied bytes to the custom read characteristic.
 */
package cn.belvatix.android.thermometer.ble.action.request;

import cn.belvatix.android.thermometer.ble.Constants;

public class AlarmWriteRequest extends BleRequest {

    public AlarmWriteRequest(byte[] value) {
        // This is the same characteristic that the read requests use, unlike the
        // BaseRefreshRequest writes.
        this.characteristicUUID = Constants.UUID_CUSTOM_READ;
        this.actionType = BleRequestActionType.WRITE;
        this.valueType = BleRequestValueType.BYTE;
        this.value = value;
    }
}
