package cn.belvatix.be.model;

/**
 * The time-zone code table: a code (as stored with a reading) for each java.util.TimeZone id.
 * The codes are placeholders chosen for this project.
 */
public enum TimeZone {
    /**
     * fromString also returns UTC for any unknown id, so the two cannot be told apart.
     */
    UTC(0, "UTC"),
    ASIA_SHANGHAI(1, "Asia/Shanghai"),
    ASIA_HONG_KONG(2, "Asia/Hong_Kong"),
    ASIA_TOKYO(3, "Asia/Tokyo"),
    ASIA_SINGAPORE(4, "Asia/Singapore"),
    ASIA_KOLKATA(5, "Asia/Kolkata"),
    EUROPE_LONDON(6, "Europe/London"),
    EUROPE_BERLIN(7, "Europe/Berlin"),
    EUROPE_MOSCOW(8, "Europe/Moscow"),
    AMERICA_NEW_YORK(9, "America/New_York"),
    AMERICA_CHICAGO(10, "America/Chicago"),
    AMERICA_LOS_ANGELES(11, "America/Los_Angeles"),
    /**
     * Codes are looked up by value, so each must stay unique.
     */
    AUSTRALIA_SYDNEY(12, "Australia/Sydney");

    private final int value;
    private final String id;

    TimeZone(int value, String id) {
        this.value = value;
        this.id = id;
    }

    public int getValue() {
        return value;
    }

    public String getId() {
        return id;
    }

    /**
     * The constant whose id equals the given one; UTC when none does.
     */
    public static TimeZone fromString(String id) {
        for (TimeZone timeZone : values()) {
            // String.equals is false for a null argument, so a null id gives UTC.
            if (timeZone.id.equals(id)) {
                return timeZone;
            }
        }
        return UTC;
    }
}
