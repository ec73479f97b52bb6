/*
 * Common base for reads of the custom data characteristic; a read sends no value, so subclasses
 * only override analyzeData to handle the reply.
 */
package cn.belvatix.android.thermometer.ble.action.request;

import cn.belvatix.android.thermometer.ble.Constants;

public class BaseCustomReadRequest extends BleRequest {
    public BaseCustomReadRequest() {
        characteristicUUID = Constants.UUID_CUSTOM_DATA;
        actionType = BleRequestActionType.READ;
        valueType = BleRequestValueType.NO_VALUE;
    }
}
