/*
 * Defines the status values and the single callback through which the BLE classes report scan,
 * connection, measurement and adapter events.
 */
package cn.belvatix.android.thermometer.ble;

public abstract class BleCallback {
    public enum BleStatus {
        SCAN_START, SCAN_SUC, SCAN_FAIL
        , DISCONNECTED
        , CONNECTING, CONNECTED
        , MEASURE_START, START_OTA, END_OTA, PROGRESS_OTA
        , GET_BATTERY, GET_WEIGHT_BATTERY, SET_ALARM, OPERATE_FAIL, MEASURE_OVER, MEASURE_GET, MEASURE_SAMPLE_GET
        , GET_UNIT, SET_UNIT, SET_UNIT_GROWP, @Deprecated SCAN_ADDRESS_SUC, @Deprecated SCAN_ADDRESS_FAIL, @Deprecated SCAN_ADDRESS,
        ABANDON_VERSION, ADAPTER_STATE_OFF, ADAPTER_STATE_ON
    }

    /**
     * The payload type depends on the status: the scanners pass a BluetoothDevice on success and
     * an int result count on failure.
     */
    public abstract void callback(BleStatus what, Object obj);
}
