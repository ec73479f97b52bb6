/*
 * Plain holder for a device debug snapshot: lifetime counters for restarts, measurements, beeps,
 * wake-ups, sleeps, alarms, cap opens and closes and failed measurements, plus running time,
 * indoor temperature, voltage, battery level and a device id. Each field has a matching getter and
 * setter with no checks, so values are kept exactly as given, negatives and null included. Nothing
 * here parses bytes. Whatever fills the object must fit each counter into a short, so counts above
 * 32767 cannot be held.
 */
package cn.belvatix.android.thermometer.ble.model;

/**
 * Description: 耳温枪debug信息
 */
public class DeviceDebugInfo {
    /**
     * Like runningTimeSecs, this is an int, so it has the full int range, unlike the short
     * counters.
     */
    private int insertTime;                 // 插入时长
    /**
     * The only non-numeric field; it is null until setDeviceId is called.
     */
    private String deviceId;
    private short restartTimes;             // 重启次数  ---  可以不用管
    /**
     * Held as an int of seconds rather than a short, so it can go past 32767.
     */
    private int runningTimeSecs;            // 启动时间
    private short measureTimes;             // 测量次数
    private short beepTimes;                // 声音播放次数
    private short wakeUpTimes;              // 唤睡次数
    /**
     * These counters have no description here; like the other short fields they stay 0 until set.
     */
    private short sleepTimes;
    private short alarmTimes;
    private short openCapTimes;
    private short closeCapTimes;
    /**
     * Both this and currentVoltage are raw shorts with no unit conversion in this class; any
     * scaling is left to the code that reads them.
     */
    private short indoorTemperature;        // 室内温度(17.8度)
    private short currentVoltage;           // 当前电压(2748)
    private short batteryLevel;             // 电量
    private short measureFailureTimes;      // 测量失败次数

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

    public short getMeasureFailureTimes() {
        return measureFailureTimes;
    }

    public void setMeasureFailureTimes(short measureFailureTimes) {
        this.measureFailureTimes = measureFailureTimes;
    }
}
