/*
 * Maps integer unit codes to temperature units, and falls back to CENTIGRADE, not UNKNOWN.
 */
package cn.belvatix.android.thermometer.temperature.storage;

public enum UnitType {
    UNKNOWN(0),
    FAHRENHEIT(1),
    CENTIGRADE(2);

    private int type;

    UnitType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * E.g. fromInt(1) gives FAHRENHEIT, fromInt(0) gives UNKNOWN, and fromInt(7) gives CENTIGRADE.
     */
    public static UnitType fromInt(int value) {
        for (UnitType unitType : values()) {
            if (value == unitType.getType()) {
                return unitType;
            }
        }
        return CENTIGRADE;
    }
}
