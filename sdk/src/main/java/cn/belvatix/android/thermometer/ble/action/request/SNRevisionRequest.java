/*
 * Reads the serial number characteristic for a given device type, then decodes it as UTF-8, trims
 * it and stores it.
 */
package cn.belvatix.android.thermometer.ble.action.request;

import android.content.Context;

import cn.belvatix.android.thermometer.ble.Constants;
import cn.belvatix.android.thermometer.ble.utils.DeviceInformationServiceUtil;
import cn.belvatix.be.model.DeviceType;

import com.orhanobut.logger.Logger;

import java.nio.charset.StandardCharsets;

/**
 * Reads the serial number string and stores it for the device type.
 */
public class SNRevisionRequest extends BleRequest {

    /**
     * The device type sets the storage key, so two device types keep separate serial numbers.
     */
    public SNRevisionRequest(DeviceType deviceType) {
        this.deviceType = deviceType;
        characteristicUUID = Constants.UUID_SN;
        actionType = BleRequestActionType.READ;
        valueType = BleRequestValueType.NO_VALUE;
    }

    @Override
    public boolean analyzeData(Context context, byte[] value) {
        // A null reply returns false; a zero-length one passes and is saved as "".
        if (value == null) {
            return false;
        }
        // Trailing zero bytes or spaces are removed; for example, "SN01" followed by two NULs
        // becomes "SN01".
        String text = new String(value, StandardCharsets.UTF_8).trim();
        Logger.i("ble get SN : " + text + ", deviceType: " + deviceType);
        // The trimmed text is saved even if the device sent only padding.
        DeviceInformationServiceUtil.setSN(context, text, deviceType);
        return true;
    }
}
