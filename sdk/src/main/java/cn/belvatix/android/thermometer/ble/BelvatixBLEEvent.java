/*
 * Pairs a BLE status with its payload, the same two values a BleCallback receives, so a callback
 * result can travel as one object.
 */
package cn.belvatix.android.thermometer.ble;

public class BelvatixBLEEvent {

    private BleCallback.BleStatus bleStatus;
    private Object object;

    public BelvatixBLEEvent(BleCallback.BleStatus bleStatus, Object object) {
        this.bleStatus = bleStatus;
        this.object = object;
    }

    public BleCallback.BleStatus getBleStatus() {
        return bleStatus;
    }

    public Object getObject() {
        return object;
    }
}
