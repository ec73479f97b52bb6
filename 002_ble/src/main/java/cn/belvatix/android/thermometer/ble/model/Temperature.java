/*
 * Carries one temperature record as three raw ints: the reading, a calculation flag and a
 * measurement timestamp, each with a getter and setter.
 */
package cn.belvatix.android.thermometer.ble.model;

/**
 * Model: 温度
 */
public class Temperature {

    private int temperatureInt;
    private int calculateFlag;
    private int measureTimestamp;

    public int getTemperatureInt() {
        return temperatureInt;
    }

    public void setTemperatureInt(int temperatureInt) {
        this.temperatureInt = temperatureInt;
    }

    public int getCalculateFlag() {
        return calculateFlag;
    }

    public void setCalculateFlag(int calculateFlag) {
        this.calculateFlag = calculateFlag;
    }

    public int getMeasureTimestamp() {
        return measureTimestamp;
    }

    public void setMeasureTimestamp(int measureTimestamp) {
        this.measureTimestamp = measureTimestamp;
    }

    @Override
    public String toString() {
        // All three values are printed as plain integers through %s, with no scaling, so a stored
        // 3650 is logged as 3650.
        return String.format("Temperature{temperatureInt=%s, calculateFlag=%s, measureTimestamp=%s}",
                this.temperatureInt, this.calculateFlag, this.measureTimestamp);
    }
}
