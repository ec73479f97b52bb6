package cn.belvatix.be.model;

/** The app a record comes from; the code is a placeholder chosen for this project. */
public enum AppFlag {
    /**
     * Callers get the code from getValue, not from the ordinal.
     */
    FEMOMETER(1);

    private final int value;

    AppFlag(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
