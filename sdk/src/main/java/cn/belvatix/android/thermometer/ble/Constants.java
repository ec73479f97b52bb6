/*
 * Holds shared constants for the BLE code. GATT service and characteristic UUIDs are parsed at
 * class load from the strings in GattAttributes. There are also two string keys, two broadcast
 * action names, and two integer values.
 */
package cn.belvatix.android.thermometer.ble;

import java.util.UUID;

public class Constants {

    /**
     * UUID.fromString throws IllegalArgumentException for a malformed string. If any of these
     * GattAttributes strings were malformed, loading this class would fail and every later use of
     * Constants would fail with it.
     */
    public final static UUID
            UUID_HEALTH_THERMOMETER_SERVICE = UUID.fromString(GattAttributes.HEALTH_THERMOMETER_SERVICE);
    public final static UUID
            UUID_GROWP_SERVICE = UUID.fromString(GattAttributes.GROWP_SERVICE);
    public final static UUID
            UUID_BATTERY_SERVICE = UUID.fromString(GattAttributes.BATTERY_SERVICE);

    public final static UUID
            UUID_DEVICE_INFORMATION_SERVICE = UUID.fromString(GattAttributes.DEVICE_INFORMATION_SERVICE);

    public final static UUID
            UUID_CUSTOM_SERVICE = UUID.fromString(GattAttributes.CUSTOM_SERVICE);
    public final static UUID
            UUID_CURRENT_TIME_SERVICE = UUID.fromString(GattAttributes.CURRENT_TIME_SERVICE);

    public final static UUID
            UUID_REFERENCE_TIME_UPDATE_SERVICE = UUID.fromString(GattAttributes.REFERENCE_TIME_UPDATE_SERVICE);

    public final static UUID
            UUID_TEMPERATE_MEASUREMENT = UUID.fromString(GattAttributes.TEMPERATURE_MEASUREMENT);

    public final static UUID
            UUID_GROWP_MEASUREMENT = UUID.fromString(GattAttributes.GROWP_MEASUREMENT);
    public final static UUID
            UUID_MEASUREMENT_INTERVAL = UUID.fromString(GattAttributes.MEASUREMENT_INTERVAL);
    public final static UUID
            UUID_BATTERY_LEVEL = UUID.fromString(GattAttributes.BATTERY_LEVEL);
    public final static UUID
            UUID_SOFTWARE_REVISION = UUID.fromString(GattAttributes.SOFTWARE_REVISION);
    public final static UUID
            UUID_HARDWARE_REVISION = UUID.fromString(GattAttributes.HARDWARE_REVISION);
    public final static UUID
            UUID_SN = UUID.fromString(GattAttributes.SN);

    public final static UUID
            UUID_CUSTOM_READ = UUID.fromString(GattAttributes.CUSTOM_READ);
    public final static UUID
            UUID_CUSTOM_REFRESH_SETTING = UUID.fromString(GattAttributes.CUSTOM_REFRESH_SETTING);

    public final static UUID
            UUID_CURRENT_TIME = UUID.fromString(GattAttributes.CURRENT_TIME);

    public final static UUID
            UUID_TIME_UPDATE_CONTROL_POINT = UUID.fromString(GattAttributes.TIME_UPDATE_CONTROL_POINT);
    public final static UUID
            UUID_SAMPLE_DATA = UUID.fromString(GattAttributes.SAMPLE_DATA_UUID);


    /**
     * These are plain string keys; nothing shown here reads or writes them.
     */
    public final static String SWITCH_ORIGINAL_TEMPLATE = "CollectOriginalTemperature";
    public final static String GRAY_UPGRADE_STRATEGY = "GrayUpgradeStrategy";

    /**
     * Both action names begin with this package's name, so they stay distinct from broadcasts sent
     * by other code.
     */
    public final static String ACTION_GATT_WRITE
            = "cn.belvatix.android.thermometer.ble.ACTION_GATT_WRITE";

    public final static String ACTION_DATA_AVAILABLE
            = "cn.belvatix.android.thermometer.ble.ACTION_DATA_AVAILABLE";

    public static final int INTERVAL = 1;

    public static final int TIME_LOWER_LIMIT = 1420041600;

}
