/*
 * Reads the software revision characteristic for a given device type, then stores the trimmed
 * UTF-8 text as the firmware version.
 */
package cn.belvatix.android.thermometer.ble.action.request;

import android.content.Context;

import cn.belvatix.android.thermometer.ble.Constants;
import cn.belvatix.android.thermometer.ble.utils.DeviceInformationServiceUtil;
import cn.belvatix.be.model.DeviceType;

import com.orhanobut.logger.Logger;

import java.nio.charset.StandardCharsets;

/**
 * Reads the firmware version (software revision string) and stores it for the device type.
 */
public class SoftwareRevisionRequest extends BleRequest {

    /**
     * Only the UUID and device type set this request apart from the hardware and serial-number
     * reads.
     */
    public SoftwareRevisionRequest(DeviceType deviceType) {
        this.deviceType = deviceType;
        characteristicUUID = Constants.UUID_SOFTWARE_REVISION;
        actionType = BleRequestActionType.READ;
        valueType = BleRequestValueType.NO_VALUE;
    }

    @Override
    public boolean analyzeData(Context context, byte[] value) {
        // Null fails so the request can be retried; empty input still saves an empty version
        // string.
        if (value == null) {
            return false;
        }
        // Invalid UTF-8 bytes are replaced rather than thrown on, and control or space padding at
        // either end is cut.
        String text = new String(value, StandardCharsets.UTF_8).trim();
        Logger.i("ble get SOFTWARE_REVISION : " + text + ", deviceType: " + deviceType);
        // The text is stored as the firmware version, not under the characteristic's own name.
        DeviceInformationServiceUtil.setFirmwareVersion(context, text, deviceType);
        return true;
    }
}
