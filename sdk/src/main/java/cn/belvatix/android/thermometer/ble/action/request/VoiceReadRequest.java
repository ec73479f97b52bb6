/*
 * Reads the voice level for one device type: the reply is turned into a volume number, logged, and
 * saved per device type through VoiceServiceUtil.
 */
package cn.belvatix.android.thermometer.ble.action.request;

import android.content.Context;

import cn.belvatix.android.thermometer.ble.Constants;
import cn.belvatix.android.thermometer.ble.utils.VoiceServiceUtil;
import cn.belvatix.be.model.DeviceType;

import com.orhanobut.logger.Logger;

public class VoiceReadRequest extends BaseCustomReadRequest {

    public VoiceReadRequest(DeviceType deviceType) {
        // Repeats the settings BaseCustomReadRequest already makes, so the request stays a
        // no-value read of the custom characteristic.
        super();
        this.deviceType = deviceType;
        this.characteristicUUID = Constants.UUID_CUSTOM_READ;
        this.actionType = BleRequestActionType.READ;
        this.valueType = BleRequestValueType.NO_VALUE;
    }

    @Override
    public boolean analyzeData(Context context, byte[] bytes) {
        int volume = VoiceServiceUtil.getVoiceLevel(bytes);
        Logger.i("ble get voice : " + volume + ", deviceType: " + deviceType);
        VoiceServiceUtil.setVoiceLevel(context, volume, deviceType);
        return true;
    }
}
