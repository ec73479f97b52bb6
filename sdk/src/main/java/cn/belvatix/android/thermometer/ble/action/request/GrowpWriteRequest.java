/*
 * Writes caller-supplied bytes to the refresh-setting characteristic without overriding
 * analyzeData.
 */
package cn.belvatix.android.thermometer.ble.action.request;

public class GrowpWriteRequest extends BaseRefreshRequest {

    public GrowpWriteRequest(byte[] value) {
        this.value = value;
    }
}
