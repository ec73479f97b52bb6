/*
 * Holds one reading: the temperature as an int, a calculate flag, a measurement timestamp in
 * seconds and a creation time. The getters and setters are unchecked, and toString prints all four
 * fields.
 */
package cn.belvatix.android.thermometer.ble.model;

/**
 * Description:耳温枪数据
 * <p/>
 */
public class Temperature {
    private int temperatureInt;             // 温度
    private boolean calculate;
    /**
     * A signed int of seconds, so it tops out at 2147483647.
     */
    private int measureTimestamp; // 秒
    private int createTime;

    public int getTemperatureInt() {
        return temperatureInt;
    }

    public void setTemperatureInt(int temperatureInt) {
        this.temperatureInt = temperatureInt;
    }

    public int getMeasureTimestamp() {
        return measureTimestamp;
    }

    public void setMeasureTimestamp(int measureTime) {
        this.measureTimestamp = measureTime;
    }

    public boolean isCalculate() {
        return calculate;
    }

    public void setCalculate(boolean calculate) {
        this.calculate = calculate;
    }

    public int getCreateTime() {
        return createTime;
    }

    public void setCreateTime(int createTime) {
        this.createTime = createTime;
    }

    @Override
    public String toString() {
        // Prints raw field values, so temperatureInt and both times appear as plain ints.
        return "Temperature{" +
                "temperatureInt=" + temperatureInt +
                ", calculate=" + calculate +
                ", measureTimestamp=" + measureTimestamp +
                ", createTime=" + createTime +
                '}';
    }
}
