/*
 * Tells which payload field a request uses: boolean, 16-bit integer, bytes, or none.
 */
package cn.belvatix.android.thermometer.ble.action.request;

public enum BleRequestValueType {
    BOOLEAN, UINT16, BYTE, NO_VALUE
}
