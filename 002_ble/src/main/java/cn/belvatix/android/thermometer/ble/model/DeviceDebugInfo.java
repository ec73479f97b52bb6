/*
 * Holds one snapshot of a device's debug counters and readings as a plain mutable bean. Every
 * field is set and read only through its paired getter and setter, with no validation, conversion
 * or derived values, so whatever the caller stores is returned unchanged.
 */
package cn.belvatix.android.thermometer.ble.model;

/**
 * Model: 设备调试信息
 */
public class DeviceDebugInfo {

    // 信息插入时间
    private int insertTime;
    /**
     * The device identifier is kept as a String and may stay null until setDeviceId is called.
     */
    private String deviceId;
    /**
     * The counters are shorts, so each can hold at most 32767; a larger value has to be narrowed
     * by the caller before it reaches the setter.
     */
    private short restartTimes;
    /**
     * The running time is an int rather than a short, so it can hold far more than the counters,
     * up to 2147483647 seconds.
     */
    private int runningTimeSecs;
    private short measureTimes;
    private short beepTimes;
    private short wakeUpTimes;
    private short sleepTimes;
    private short alarmTimes;
    private short openCapTimes;
    private short closeCapTimes;
    /**
     * The temperature, voltage and battery fields are raw shorts, and this class applies no scale
     * or unit to them.
     */
    private short indoorTemperature;
    private short currentVoltage;
    private short batteryLevel;

    /**
     * The insert time is returned exactly as stored, as an int, with no clock lookup or
     * conversion.
     */
    public int getInsertTime() {
        return insertTime;
    }

    public void setInsertTime(int insertTime) {
        this.insertTime = insertTime;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public short getRestartTimes() {
        return restartTimes;
    }

    public void setRestartTimes(short restartTimes) {
        this.restartTimes = restartTimes;
    }

    public int getRunningTimeSecs() {
        return runningTimeSecs;
    }

    public void setRunningTimeSecs(int runningTimeSecs) {
        this.runningTimeSecs = runningTimeSecs;
    }

    public short getMeasureTimes() {
        return measureTimes;
    }

    public void setMeasureTimes(short measureTimes) {
        this.measureTimes = measureTimes;
    }

    public short getBeepTimes() {
        return beepTimes;
    }

    public void setBeepTimes(short beepTimes) {
        this.beepTimes = beepTimes;
    }

    public short getWakeUpTimes() {
        return wakeUpTimes;
    }

    public void setWakeUpTimes(short wakeUpTimes) {
        this.wakeUpTimes = wakeUpTimes;
    }

    public short getSleepTimes() {
        return sleepTimes;
    }

    public void setSleepTimes(short sleepTimes) {
        this.sleepTimes = sleepTimes;
    }

    public short getAlarmTimes() {
        return alarmTimes;
    }

    public void setAlarmTimes(short alarmTimes) {
        this.alarmTimes = alarmTimes;
    }

    public short getOpenCapTimes() {
        return openCapTimes;
    }

    public void setOpenCapTimes(short openCapTimes) {
        this.openCapTimes = openCapTimes;
    }

    public short getCloseCapTimes() {
        return closeCapTimes;
    }

    public void setCloseCapTimes(short closeCapTimes) {
        this.closeCapTimes = closeCapTimes;
    }

    public short getIndoorTemperature() {
        return indoorTemperature;
    }

    public void setIndoorTemperature(short indoorTemperature) {
        this.indoorTemperature = indoorTemperature;
    }

    public short getCurrentVoltage() {
        return currentVoltage;
    }

    public void setCurrentVoltage(short currentVoltage) {
        this.currentVoltage = currentVoltage;
    }

    public short getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(short batteryLevel) {
        this.batteryLevel = batteryLevel;
    }
}
