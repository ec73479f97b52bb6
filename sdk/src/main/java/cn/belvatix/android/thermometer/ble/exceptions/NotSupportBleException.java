package cn.belvatix.android.thermometer.ble.exceptions;

/**
 * Description:不支持蓝牙
 * <p/>
 */
public class NotSupportBleException extends BleException {
}
