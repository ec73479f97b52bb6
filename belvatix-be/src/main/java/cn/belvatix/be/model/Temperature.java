/*
 * Plain mutable record of one temperature reading: identifying ids, times, several short-valued
 * results, a flag bitmask, raw samples, and time-zone and app codes. Every field except
 * originalResult has a getter and a setter, none validates its input, and the nested Flag enum
 * supplies the bit values that the flag field combines.
 */
package cn.belvatix.be.model;

public class Temperature {
    private int id;
    private int userId;
    private int familyMemberId;
    /**
     * An int, like TimeUtil's epoch seconds; TimeUtil.getTimeInMillis multiplies by 1000L, so the
     * product is computed as a long and cannot overflow.
     */
    private int timestamp;
    private int createTime;
    private short accurateResult;
    private short realResult;
    private short estimatedResult;
    private short rapidEstimatedResult;
    private short specialDayStatus;
    /**
     * Bitmask of Flag values; each is a distinct power of two, so they combine with |, e.g.
     * MANUAL_INPUT|OFFLINE = 1|16 = 17, and one is tested with (flag & value) != 0.
     */
    private int flag;
    /**
     * No getter is declared; the setter stores the caller's array itself, so later changes to that
     * array show through here.
     */
    private short[] originalResult;
    /**
     * As a short, the largest interval it can hold is 32767 ms.
     */
    private short sampleIntervalMs;
    /**
     * A code from the TimeZone enum; TimeUtil.getTimeZoneIdFromInt turns it into a zone id, e.g. 1
     * gives Asia/Shanghai, and an unknown code gives the default zone.
     */
    private int timeZone;
    /**
     * An AppFlag value, e.g. FEMOMETER stored as 1; as a raw int, any number is accepted.
     */
    private int appFlag;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getFamilyMemberId() {
        return familyMemberId;
    }

    public void setFamilyMemberId(int familyMemberId) {
        this.familyMemberId = familyMemberId;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public int getCreateTime() {
        return createTime;
    }

    public void setCreateTime(int createTime) {
        this.createTime = createTime;
    }

    public short getAccurateResult() {
        return accurateResult;
    }

    public void setAccurateResult(short accurateResult) {
        this.accurateResult = accurateResult;
    }

    public short getRealResult() {
        return realResult;
    }

    public void setRealResult(short realResult) {
        this.realResult = realResult;
    }

    public short getEstimatedResult() {
        return estimatedResult;
    }

    public void setEstimatedResult(short estimatedResult) {
        this.estimatedResult = estimatedResult;
    }

    public short getRapidEstimatedResult() {
        return rapidEstimatedResult;
    }

    public void setRapidEstimatedResult(short rapidEstimatedResult) {
        this.rapidEstimatedResult = rapidEstimatedResult;
    }

    public short getSpecialDayStatus() {
        return specialDayStatus;
    }

    public void setSpecialDayStatus(short specialDayStatus) {
        this.specialDayStatus = specialDayStatus;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setOriginalResult(short[] originalResult) {
        this.originalResult = originalResult;
    }

    public short getSampleIntervalMs() {
        return sampleIntervalMs;
    }

    public void setSampleIntervalMs(short sampleIntervalMs) {
        this.sampleIntervalMs = sampleIntervalMs;
    }

    public int getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(int timeZone) {
        this.timeZone = timeZone;
    }

    public int getAppFlag() {
        return appFlag;
    }

    public void setAppFlag(int appFlag) {
        this.appFlag = appFlag;
    }

    /**
     * Bits of the flag field; the values are placeholders chosen for this project.
     */
    public enum Flag {
        /**
         * Five bits 1, 2, 4, 8 and 16, so all set together give 31.
         */
        TEMPERATURE_FLAG_MANUAL_INPUT(1),
        TEMPERATURE_FLAG_MANUAL_SELECTED(2),
        TEMPERATURE_FLAG_ABNORMAL(4),
        TEMPERATURE_FLAG_DELETED(8),
        TEMPERATURE_FLAG_OFFLINE(16);

        private final int value;

        Flag(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

}
