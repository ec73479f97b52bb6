package cn.belvatix.be.unit;

/** The code is a placeholder chosen for this project. */
public enum WeightUnit {
    /**
     * The code comes from getValue, not the ordinal, which would be 0.
     */
    KILOGRAM(1);

    private final int value;

    WeightUnit(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
