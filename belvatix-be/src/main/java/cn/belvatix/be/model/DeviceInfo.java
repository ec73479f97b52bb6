/*
 * Write-side device record: each of its eight fields has a plain setter and none has a getter or
 * any validation, so values such as null strings or a negative battery level are stored exactly as
 * given.
 */
package cn.belvatix.be.model;

public class DeviceInfo {
    private String deviceId;
    private DeviceType deviceType;
    private String firmwareVersion;
    private String hardwareVersion;
    private String serialNum;
    private int batteryLevel;
    /**
     * An int, like TimeUtil's epoch-second timestamps; TimeUtil.getTimeInMillis multiplies such a
     * value by 1000L to get milliseconds.
     */
    private int lastActiveTime;
    private int userId;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public void setSerialNum(String serialNum) {
        this.serialNum = serialNum;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setLastActiveTime(int lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
