/*
 * Fixed values for temperature handling: normal-range bounds per unit, which Utils uses for limits
 * and for picking each day's chart reading, and day counts for the horizontal and vertical chart
 * screens.
 */
package cn.belvatix.android.thermometer.temperature;

public class Constants {

    /**
     * The Celsius and Fahrenheit bounds are separate literals, not computed from each other.
     */
    public final static float MAX_TEMPERATURE_IN_CENT = 37.5f;
    public final static float MIN_TEMPERATURE_IN_CENT = 35.5f;
    public final static float MAX_TEMPERATURE_IN_FAHR = 99.8f;
    public final static float MIN_TEMPERATURE_IN_FAHR = 95.8f;

    public final static int DATA_CLEARED_START_TIME = 915120000;
    public final static int DAYS_EACH_SCREEN = 29;
    public final static int DAYS_SCREENS = 6;    // 174 days for 6 screens
    public final static int DAYS_TOTAL = DAYS_EACH_SCREEN * DAYS_SCREENS;

    public final static int DAYS_EACH_SCREEN_VERTICAL = 15;
    public final static int DAYS_SCREENS_VERTICAL = 6;    // 90 days for 6 screens
    public final static int DAYS_TOTAL_VERTICAL = DAYS_EACH_SCREEN_VERTICAL * DAYS_SCREENS_VERTICAL;
    /**
     * 3600 * 24 = 86,400 seconds.
     */
    public static final int SECOND_PER_DAY = 3600 * 24;

    public static final int TEMPERATURE_HABIT_DEFAULT_INTERVAL = 432000;




}
