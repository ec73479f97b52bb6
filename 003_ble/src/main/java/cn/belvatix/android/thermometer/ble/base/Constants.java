/*
 * Holds the GATT identifiers and shared values that the BLE layer matches against. Service and
 * characteristic UUIDs are parsed once, at class initialization, from GattAttributes strings, and
 * two action strings tag GATT write and read results. BelvatixBleDeviceImpl compares incoming
 * characteristic UUIDs with these to choose a decoder, and uses the timestamp bound to decide when
 * a device time needs correcting.
 */
package cn.belvatix.android.thermometer.ble.base;

import java.util.UUID;

public class Constants {

    /**
     * Service UUIDs. A malformed GattAttributes string would make UUID.fromString throw while this
     * class initializes.
     */
    public static final UUID UUID_HEALTH_THERMOMETER_SERVICE = UUID.fromString(GattAttributes.HEALTH_THERMOMETER_SERVICE);
    public static final UUID UUID_GROWP_SERVICE = UUID.fromString(GattAttributes.GROWP_SERVICE);
    public static final UUID UUID_BATTERY_SERVICE = UUID.fromString(GattAttributes.BATTERY_SERVICE);
    public static final UUID UUID_DEVICE_INFORMATION_SERVICE = UUID.fromString(GattAttributes.DEVICE_INFORMATION_SERVICE);
    public static final UUID UUID_CUSTOM_SERVICE = UUID.fromString(GattAttributes.CUSTOM_SERVICE);
    public static final UUID UUID_CURRENT_TIME_SERVICE = UUID.fromString(GattAttributes.CURRENT_TIME_SERVICE);
    public static final UUID UUID_REFERENCE_TIME_UPDATE_SERVICE = UUID.fromString(GattAttributes.REFERENCE_TIME_UPDATE_SERVICE);

    /**
     * Characteristic UUIDs. The temperature, Growp and sample ones send notifications to the
     * measurement decoders, and the software revision one triggers the firmware version check.
     */
    public static final UUID UUID_TEMPERATE_MEASUREMENT = UUID.fromString(GattAttributes.TEMPERATURE_MEASUREMENT);
    public static final UUID UUID_GROWP_MEASUREMENT = UUID.fromString(GattAttributes.GROWP_MEASUREMENT);
    public static final UUID UUID_MEASUREMENT_INTERVAL = UUID.fromString(GattAttributes.MEASUREMENT_INTERVAL);
    public static final UUID UUID_BATTERY_LEVEL = UUID.fromString(GattAttributes.BATTERY_LEVEL);
    public static final UUID UUID_SOFTWARE_REVISION = UUID.fromString(GattAttributes.SOFTWARE_REVISION);
    public static final UUID UUID_HARDWARE_REVISION = UUID.fromString(GattAttributes.HARDWARE_REVISION);
    public static final UUID UUID_SN = UUID.fromString(GattAttributes.SN);
    public static final UUID UUID_CUSTOM_READ = UUID.fromString(GattAttributes.CUSTOM_READ);
    public static final UUID UUID_CUSTOM_REFRESH_SETTING = UUID.fromString(GattAttributes.CUSTOM_REFRESH_SETTING);
    public static final UUID UUID_CURRENT_TIME = UUID.fromString(GattAttributes.CURRENT_TIME);
    public static final UUID UUID_TIME_UPDATE_CONTROL_POINT = UUID.fromString(GattAttributes.TIME_UPDATE_CONTROL_POINT);

    public static final UUID UUID_SAMPLE_DATA = UUID.fromString(GattAttributes.SAMPLE_DATA_UUID);

    /**
     * Measurement timestamps below this, in TimeUtil.getTimestamp units, get the device time
     * offset added.
     */
    public static final int TIME_LOWER_LIMIT = 1420041600;
    /**
     * Action names that come with each BleResponse; only these two lead to data handling.
     */
    public static final String ACTION_GATT_WRITE = "cn.belvatix.android.thermometer.ble.ACTION_GATT_WRITE";
    public static final String ACTION_DATA_AVAILABLE = "cn.belvatix.android.thermometer.ble.ACTION_DATA_AVAILABLE";
    public static final int INTERVAL = 1;
}
