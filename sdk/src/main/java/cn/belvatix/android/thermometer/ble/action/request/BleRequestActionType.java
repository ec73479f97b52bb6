/*
 * Lists the GATT operations a request can perform on its characteristic.
 */
package cn.belvatix.android.thermometer.ble.action.request;

public enum BleRequestActionType {
    READ, WRITE, SET_NOTIFICATION, SET_INDICATION
}
