/*
 * Names refresh events, each carrying an int code that fromCode maps back to its constant.
 */
package cn.belvatix.android.thermometer.temperature;

public enum RefreshCode {
    /**
     * Each code is an identity hash code made when the enum loads, so it can differ between runs
     * and is only matched against codes taken from getCode.
     */
    UNKNOWN(new Object().hashCode()),
    TEM_METER(new Object().hashCode()),
    TEM_CHART(new Object().hashCode()),
    EXPORT_CHART(new Object().hashCode()),
    UPLOAD_TEMPERATURE_SUC(new Object().hashCode()),

    ;

    private int code;

    RefreshCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the first constant whose code matches, or UNKNOWN when none does.
     */
    public static RefreshCode fromCode(int code) {
        for (RefreshCode refreshCode : RefreshCode.values()) {
            if (refreshCode.getCode() == code) {
                return refreshCode;
            }
        }

        return UNKNOWN;
    }
}
