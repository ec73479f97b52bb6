/*
 * Base for byte writes to the custom refresh characteristic; the subclasses here set only value,
 * each to a CustomServiceUtil command constant.
 */
package cn.belvatix.android.thermometer.ble.action.request;

import cn.belvatix.android.thermometer.ble.Constants;

public class BaseRefreshRequest extends BleRequest {
    public BaseRefreshRequest() {
        characteristicUUID = Constants.UUID_CUSTOM_REFRESH;
        actionType = BleRequestActionType.WRITE;
        valueType = BleRequestValueType.BYTE;
    }
}
