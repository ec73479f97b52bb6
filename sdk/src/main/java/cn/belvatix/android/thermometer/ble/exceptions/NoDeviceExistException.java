/*
 * Marker BleException subtype with no members of its own.
 */
package cn.belvatix.android.thermometer.ble.exceptions;

public class NoDeviceExistException extends BleException {
}
