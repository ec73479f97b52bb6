package cn.belvatix.android.thermometer.ble.exceptions;

/**
 * Description:没有权限
 * <p/>
 */
public class NoPermissionException extends BleException {
}
