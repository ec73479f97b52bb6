package cn.belvatix.be.unit;

/** Codes as the temperature part's UnitType: 1 Fahrenheit, 2 Celsius. */
public enum TemperatureUnit {
    /**
     * Fahrenheit is 1, not 0, so an unset int field matches neither unit.
     */
    FAHRENHEIT(1),
    CELSIUS(2);

    private final int value;

    TemperatureUnit(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
