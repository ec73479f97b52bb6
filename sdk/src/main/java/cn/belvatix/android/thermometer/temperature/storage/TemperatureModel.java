/*
 * Holds one thermometer reading as an ActiveAndroid row in table BasalBodyTemperatureModel.
 * Temperatures are stored as integers in hundredths, and status bits are packed into flag, which
 * is persisted in the status column. A reading is built from scratch with the device's time zone,
 * from a Temperature already marked as uploaded, or through generateModelCopy. getTemperature
 * chooses which stored value to report, preferring realResult over accurateResult. fixedValue,
 * extendInfo and calTimeStamp carry no column annotation, so they are not saved with the row.
 */
package cn.belvatix.android.thermometer.temperature.storage;

import cn.belvatix.be.model.Temperature;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.Serializable;
import java.util.Arrays;
import java.util.TimeZone;

@Table(name = "BasalBodyTemperatureModel")
public class TemperatureModel extends Model implements Serializable {
    @Column(name = "temperatureId")
    private int temperatureId;
    @Column(name = "userId")
    private int userId;
    @Column(name = "familyMemberId")
    private int familyMemberId;
    @Column(name = "timestamp")
    private int timestamp;
    /**
     * Marked deprecated but still stored, filled from Temperature and copied by generateModelCopy.
     */
    @Deprecated
    @Column(name = "specialDayStatus")
    private int specialDayStatus;
    @Column(name = "estimatedResult")
    private int estimatedResult;
    @Column(name = "accurateResult")//保存的是补点后的温度值
    private int accurateResult;

    /**
     * Not a column; it is set only through setFixedValue and read in hundredths by
     * getFixedTemperature.
     */
    private int fixedValue;

    @Column(name = "realResult")//保存的真实温度值，仅针对斜率内退
    private int realResult;

    @Column(name = "rapidEstimatedResult")
    private int rapidEstimatedResult;

    //是否已上传
    @Column(name = "isUpload")
    private boolean isUpload;

    /**
     * Stored as a byte array column; the setter and generateModelCopy keep the same array object
     * rather than copying its contents.
     */
    @Column(name = "originalResult")
    private byte[] originalResult;

    @Column(name = "sampleIntervalMs")
    private int sampleIntervalMs;

    /**
     * Not a column and not copied by generateModelCopy; it lives only on this instance.
     */
    private byte[] extendInfo;

    /**
     * Bit set of Temperature.Flag values. The DAO's range queries test the deleted bit against
     * this status column directly in SQL.
     */
    @Column(name = "status")
    private int flag;

    /**
     * Integer code produced by cn.belvatix.be.model.TimeZone, not a raw offset.
     */
    @Column(name = "timeZone")
    private int timeZone;

    /**
     * Persisted under the column name insertTime, which custom SQL clauses must use.
     */
    @Column(name = "insertTime")
    private int createTime;

    @Column(name = "appFlag")
    private int appFlag;

    //由于Calibration时timezone可能会变，所以数据结构中时间用Calibrated时间存储，
    // 而计算使用的时间由该字段返回
    private int calTimeStamp;

    /**
     * Starts timeZone at the device's current zone. calTimeStamp stays 0 until setCalTimeStamp is
     * called.
     */
    public TemperatureModel() {
        initTimeZone();
    }

    public TemperatureModel(int userId, int familyMemberId, int timestamp, int temperature, int realResult) {
        this.userId = userId;
        this.familyMemberId = familyMemberId;
        this.timestamp = timestamp;
        // Seeds calTimeStamp with the stored timestamp so time-based calculations work before any
        // calibration. temperatureId, flag and isUpload keep their defaults.
        calTimeStamp = timestamp;
        accurateResult = temperature;
        this.realResult = realResult;

        initTimeZone();
    }

    /**
     * Unlike the other constructors, this one does not call initTimeZone; the zone comes from the
     * Temperature. isUpload is set true, so the upload queries skip this row and deleteAll may
     * remove it. sampleIntervalMs, originalResult and appFlag keep their defaults.
     */
    public TemperatureModel(Temperature temperature, int userId, int familyMemberId) {
        temperatureId = temperature.getId();
        timestamp = temperature.getTimestamp();
        calTimeStamp = temperature.getTimestamp();
        specialDayStatus = temperature.getSpecialDayStatus();
        estimatedResult = temperature.getEstimatedResult();
        accurateResult = temperature.getAccurateResult();
        realResult = temperature.getRealResult();
        rapidEstimatedResult = temperature.getRapidEstimatedResult();
        isUpload = true;
        flag = temperature.getFlag();

        this.userId = userId;
        this.familyMemberId = familyMemberId;
        createTime = temperature.getCreateTime();
        timeZone = temperature.getTimeZone();
    }

    /**
     * Builds a fresh instance through the no-arg constructor. That constructor first sets the
     * device zone, which setTimeZone then overwrites with this reading's zone. fixedValue,
     * extendInfo, appFlag and calTimeStamp are not carried over and stay 0 or null.
     */
    public TemperatureModel generateModelCopy() {
        TemperatureModel bbtCopy = new TemperatureModel();
        bbtCopy.setTemperatureId(temperatureId);
        bbtCopy.setTimestamp(timestamp);
        bbtCopy.setSpecialDayStatus(specialDayStatus);
        bbtCopy.setEstimatedResult(estimatedResult);
        bbtCopy.setAccurateResult(accurateResult);
        bbtCopy.setRealResult(realResult);
        bbtCopy.setRapidEstimatedResult(rapidEstimatedResult);
        bbtCopy.setUpload(isUpload);
        bbtCopy.setFlag(flag);
        bbtCopy.setUserId(userId);
        bbtCopy.setFamilyMemberId(familyMemberId);
        bbtCopy.setSampleIntervalMs(sampleIntervalMs);
        bbtCopy.setOriginalResult(originalResult);
        bbtCopy.setCreateTime(createTime);
        bbtCopy.setTimeZone(timeZone);

        return bbtCopy;
    }

    /**
     * realResult wins whenever it is positive; zero or a negative value falls back to
     * accurateResult. Example: accurateResult 3650 with realResult 3662 gives 36.62; with
     * realResult 0 it gives 36.5.
     */
    public float getTemperature(){
        int temperature = accurateResult;
        if (realResult>0){
            temperature = realResult;
        }
        // The multiply happens in double and the result is then narrowed to float, so small float
        // rounding can appear.
        return (float) (temperature * 0.01);
    }


    public float getFixedTemperature(){
        return (float) (fixedValue * 0.01);
    }

    private void initTimeZone() {
        setTimeZone(getDefaultTimeZone());
    }

    /**
     * Maps the JVM default zone ID through cn.belvatix.be.model.TimeZone.fromString to the int
     * code kept in timeZone.
     */
    private int getDefaultTimeZone() {
        String timezoneId = TimeZone.getDefault().getID();
        return cn.belvatix.be.model.TimeZone.fromString(timezoneId).getValue();
    }

    public boolean isUpload() {
        return isUpload;
    }

    public void setUpload(boolean isUpload) {
        this.isUpload = isUpload;
    }

    public int getSpecialDayStatus() {
        return specialDayStatus;
    }

    public void setSpecialDayStatus(int specialDayStatus) {
        this.specialDayStatus = specialDayStatus;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public int getRapidEstimatedResult() {
        return rapidEstimatedResult;
    }

    public void setRapidEstimatedResult(int rapidEstimatedResult) {
        this.rapidEstimatedResult = rapidEstimatedResult;
    }

    public int getEstimatedResult() {
        return estimatedResult;
    }

    public void setEstimatedResult(int estimatedResult) {
        this.estimatedResult = estimatedResult;
    }

    public int getAccurateResult() {
        return accurateResult;
    }

    public void setAccurateResult(int accurateResult) {
        this.accurateResult = accurateResult;
    }

    public byte[] getExtendInfo() {
        return extendInfo;
    }

    public void setExtendInfo(byte[] extendInfo) {
        this.extendInfo = extendInfo;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getTemperatureId() {
        return temperatureId;
    }

    public void setTemperatureId(int temperatureId) {
        this.temperatureId = temperatureId;
    }

    public int getFamilyMemberId() {
        return familyMemberId;
    }

    public void setFamilyMemberId(int familyMemberId) {
        this.familyMemberId = familyMemberId;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getFixedValue() {
        return fixedValue;
    }

    public void setFixedValue(int fixedValue) {
        this.fixedValue = fixedValue;
    }

    public byte[] getOriginalResult() {
        return originalResult;
    }

    public void setOriginalResult(byte[] originalResult) {
        this.originalResult = originalResult;
    }

    public int getSampleIntervalMs() {
        return sampleIntervalMs;
    }

    public void setSampleIntervalMs(int sampleIntervalMs) {
        this.sampleIntervalMs = sampleIntervalMs;
    }

    public int getRealResult() {
        return realResult;
    }

    public void setRealResult(int realResult) {
        this.realResult = realResult;
    }

    /**
     * True when the abnormal bit is set, whatever the other bits hold.
     */
    public boolean isAbnormal() {
        return (flag & Temperature.Flag.TEMPERATURE_FLAG_ABNORMAL.getValue()) > 0;
    }

    /**
     * XOR toggles the bit, so two calls restore the starting state. Use setAbnormal to force a
     * specific value.
     */
    public void revertAbnormal() {
        flag ^= Temperature.Flag.TEMPERATURE_FLAG_ABNORMAL.getValue();
    }

    public int getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(int timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * OR sets the bit and AND with the complement clears it, leaving every other flag bit
     * unchanged.
     */
    public void setAbnormal(boolean isAbnormal) {
        if (isAbnormal) {
            flag |= Temperature.Flag.TEMPERATURE_FLAG_ABNORMAL.getValue();
        } else {
            flag &= ~Temperature.Flag.TEMPERATURE_FLAG_ABNORMAL.getValue();
        }
    }

    public boolean isUserSelected() {
        return (flag & Temperature.Flag.TEMPERATURE_FLAG_MANUAL_SELECTED.getValue()) > 0;
    }

    /**
     * Toggles like revertAbnormal; setUserSelected forces a value instead.
     */
    public void revertUserSelected() {
        flag ^= Temperature.Flag.TEMPERATURE_FLAG_MANUAL_SELECTED.getValue();
    }

    public void setUserSelected(boolean isUserSelected) {
        if (isUserSelected) {
            flag |= Temperature.Flag.TEMPERATURE_FLAG_MANUAL_SELECTED.getValue();
        } else {
            flag &= ~Temperature.Flag.TEMPERATURE_FLAG_MANUAL_SELECTED.getValue();
        }
    }

    /**
     * The DAO's range queries filter out rows with this bit set. get, getByCalTime, count and
     * getLast still return them.
     */
    public boolean isDeleted() {
        return (flag & Temperature.Flag.TEMPERATURE_FLAG_DELETED.getValue()) > 0;
    }

    public void setDeleted(boolean isDeleted) {
        if (isDeleted) {
            flag |= Temperature.Flag.TEMPERATURE_FLAG_DELETED.getValue();
        } else {
            flag &= ~Temperature.Flag.TEMPERATURE_FLAG_DELETED.getValue();
        }
    }

    /**
     * Same set-or-clear pattern as setAbnormal, applied to the offline bit only.
     */
    public void setOffline(boolean isOffline) {
        if (isOffline) {
            flag |= Temperature.Flag.TEMPERATURE_FLAG_OFFLINE.getValue();
        } else {
            flag &= ~Temperature.Flag.TEMPERATURE_FLAG_OFFLINE.getValue();
        }
    }

    public boolean isOffline() {
        return (flag & Temperature.Flag.TEMPERATURE_FLAG_OFFLINE.getValue()) > 0;
    }

    /**
     * Clears every bit at once, including the deleted, offline and manual ones.
     */
    public void clearFlag() {
        flag = 0x0;
    }

    public boolean isManualInput() {
        return (flag & Temperature.Flag.TEMPERATURE_FLAG_MANUAL_INPUT.getValue()) > 0;
    }

    public void setManualInput(boolean isManualInput) {
        if (isManualInput) {
            flag |= Temperature.Flag.TEMPERATURE_FLAG_MANUAL_INPUT.getValue();
        } else {
            flag &= ~Temperature.Flag.TEMPERATURE_FLAG_MANUAL_INPUT.getValue();
        }
    }

    /**
     * Zero for instances from the no-arg constructor or generateModelCopy until setCalTimeStamp is
     * called.
     */
    public int getCalTimeStamp() {
        return calTimeStamp;
    }

    public void setCalTimeStamp(int calTimeStamp) {
        this.calTimeStamp = calTimeStamp;
    }

    public int getCreateTime() {
        return createTime;
    }

    public void setCreateTime(int createTime) {
        this.createTime = createTime;
    }

    public int getAppFlag() {
        return appFlag;
    }

    public void setAppFlag(int appFlag) {
        this.appFlag = appFlag;
    }

    @Override
    public String toString() {
        // Arrays.toString prints both byte arrays element by element and prints null when an array
        // is absent.
        return "TemperatureModel{" +
                "temperatureId=" + temperatureId +
                ", userId=" + userId +
                ", familyMemberId=" + familyMemberId +
                ", timestamp=" + timestamp +
                ", specialDayStatus=" + specialDayStatus +
                ", estimatedResult=" + estimatedResult +
                ", accurateResult=" + accurateResult +
                ", realResult=" + realResult +
                ", rapidEstimatedResult=" + rapidEstimatedResult +
                ", isUpload=" + isUpload +
                ", originalResult=" + Arrays.toString(originalResult) +
                ", sampleIntervalMs=" + sampleIntervalMs +
                ", extendInfo=" + Arrays.toString(extendInfo) +
                ", flag=" + flag +
                ", fixedValue=" + fixedValue +
                ", timeZone=" + timeZone +
                ", createTime=" + createTime +
                ", appFlag=" + appFlag +
                ", calTimeStamp=" + calTimeStamp +
                '}';
    }
}
