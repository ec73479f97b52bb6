package cn.belvatix.android.thermometer.ble.exceptions;

/**
 * Description:没有打开蓝牙
 * <p/>
 */
public class NotEnableBleException extends BleException {
}
