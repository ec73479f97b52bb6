/*
 * Writes caller-supplied voice bytes to the refresh-setting characteristic.
 */
package cn.belvatix.android.thermometer.ble.action.request;

public class VoiceWriteRequest extends BaseRefreshRequest {

    public VoiceWriteRequest(byte[] value) {
        this.value = value;
    }

}
