/*
 * Marks whether a BLE response came from a characteristic, a descriptor or another action.
 */
package cn.belvatix.android.thermometer.ble.action.response;

public enum BleResponseType {
    /** characteristic返回 */
    CHARACTERISTIC,
    /** discription返回 */
    DESCRIPTOR,
    /** 其它动作返回 */
    OTHERS
}
