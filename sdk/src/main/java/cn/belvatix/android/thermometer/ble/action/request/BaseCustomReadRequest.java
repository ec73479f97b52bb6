/*
 * Base for requests that read the custom read characteristic with no payload; subclasses override
 * analyzeData to handle the reply.
 */
package cn.belvatix.android.thermometer.ble.action.request;

import cn.belvatix.android.thermometer.ble.Constants;

public class BaseCustomReadRequest extends BleRequest {

    public BaseCustomReadRequest() {
        this.characteristicUUID = Constants.UUID_CUSTOM_READ;
        this.actionType = BleRequestActionType.READ;
        this.valueType = BleRequestValueType.NO_VALUE;
    }
}
