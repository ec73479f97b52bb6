/*
 * Holds one Growp record: a free-form detail string plus measurement and creation times stored as
 * ints. The setters store values without checks.
 */
package cn.belvatix.android.thermometer.ble.model;

/**
 * 成人宝体重、身高
 */

public class Growp {
    private String detail;
    private int measureTimestamp;
    private int createTime;

    public String getDetail() {
        return detail;
    }

    /**
     * The parameter name differs from the field, but the method only sets detail.
     */
    public void setDetail(String heightWeight) {
        this.detail = heightWeight;
    }

    public int getMeasureTimestamp() {
        return measureTimestamp;
    }

    public void setMeasureTimestamp(int measureTimestamp) {
        this.measureTimestamp = measureTimestamp;
    }

    public int getCreateTime() {
        return createTime;
    }

    public void setCreateTime(int createTime) {
        this.createTime = createTime;
    }
}
