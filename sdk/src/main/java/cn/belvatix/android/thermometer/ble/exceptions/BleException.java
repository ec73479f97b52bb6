/*
 * A checked exception for BLE operations, with Exception's four standard constructors and one
 * message constant.
 */
package cn.belvatix.android.thermometer.ble.exceptions;

public class BleException extends Exception {
    /** 单次最大可设置闹钟数超限 */
    public static final String LENGTH_ERROR = "alarm time length error";

    public BleException() {
        super();
    }

    public BleException(String detailMessage) {
        super(detailMessage);
    }

    public BleException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public BleException(Throwable throwable) {
        super(throwable);
    }
}
