package cn.belvatix.android.thermometer.ble;

/**
 * GATT UUID strings that Constants parses. The standard services and characteristics use their
 * Bluetooth SIG 16-bit numbers on the base UUID. The vendor ones (custom service, custom read,
 * custom refresh setting, sample data, GROWP service and measurement) are placeholders chosen
 * once for this project; the device stand-in reads them from here.
 */
public class GattAttributes {

    /**
     * The 16-bit number sits in the last four digits of the first field: 0x1809 gives 00001809.
     */
    public static final String HEALTH_THERMOMETER_SERVICE = "00001809-0000-1000-8000-00805f9b34fb";
    public static final String TEMPERATURE_MEASUREMENT = "00002a1c-0000-1000-8000-00805f9b34fb";
    public static final String MEASUREMENT_INTERVAL = "00002a21-0000-1000-8000-00805f9b34fb";

    public static final String DEVICE_INFORMATION_SERVICE = "0000180a-0000-1000-8000-00805f9b34fb";
    public static final String SOFTWARE_REVISION = "00002a28-0000-1000-8000-00805f9b34fb";
    public static final String HARDWARE_REVISION = "00002a27-0000-1000-8000-00805f9b34fb";
    /**
     * SN is the standard Serial Number String characteristic, 0x2a25.
     */
    public static final String SN = "00002a25-0000-1000-8000-00805f9b34fb";

    public static final String BATTERY_SERVICE = "0000180f-0000-1000-8000-00805f9b34fb";
    public static final String BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";

    public static final String CURRENT_TIME_SERVICE = "00001805-0000-1000-8000-00805f9b34fb";
    public static final String CURRENT_TIME = "00002a2b-0000-1000-8000-00805f9b34fb";
    public static final String REFERENCE_TIME_UPDATE_SERVICE = "00001806-0000-1000-8000-00805f9b34fb";
    /**
     * Each characteristic is listed after the service it belongs to.
     */
    public static final String TIME_UPDATE_CONTROL_POINT = "00002a16-0000-1000-8000-00805f9b34fb";

    // Placeholders: vendor UUIDs, not taken from any device.
    public static final String CUSTOM_SERVICE = "a3c80001-5d1e-4b6f-9c2a-7f31e0b4d5c6";
    /**
     * These vendor UUIDs share everything after the first field, so only that field tells them
     * apart.
     */
    public static final String CUSTOM_READ = "a3c80002-5d1e-4b6f-9c2a-7f31e0b4d5c6";
    public static final String CUSTOM_REFRESH_SETTING = "a3c80003-5d1e-4b6f-9c2a-7f31e0b4d5c6";
    public static final String SAMPLE_DATA_UUID = "a3c80004-5d1e-4b6f-9c2a-7f31e0b4d5c6";
    public static final String GROWP_SERVICE = "a3c80010-5d1e-4b6f-9c2a-7f31e0b4d5c6";
    public static final String GROWP_MEASUREMENT = "a3c80011-5d1e-4b6f-9c2a-7f31e0b4d5c6";
}
