/*
 * Bundles one GATT callback result into an immutable value: either a characteristic or a
 * descriptor, plus the callback's status code. The type field tells which of the two is set.
 */
package cn.belvatix.android.thermometer.ble.action.response;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * A GATT callback's characteristic or descriptor with its status.
 */
public class BleResponse {

    /**
     * CHARACTERISTIC or DESCRIPTOR, fixed by the constructor that was called.
     */
    private final BleResponseType type;
    private final BluetoothGattCharacteristic characteristic;
    private final BluetoothGattDescriptor descriptor;
    private final int status;

    /**
     * The characteristic constructor sets the descriptor to null.
     */
    public BleResponse(BluetoothGattCharacteristic characteristic, int status) {
        this.type = BleResponseType.CHARACTERISTIC;
        this.characteristic = characteristic;
        this.descriptor = null;
        this.status = status;
    }

    /**
     * The descriptor constructor sets the characteristic to null, so check getType before using
     * either getter.
     */
    public BleResponse(BluetoothGattDescriptor descriptor, int status) {
        this.type = BleResponseType.DESCRIPTOR;
        this.characteristic = null;
        this.descriptor = descriptor;
        this.status = status;
    }

    public BleResponseType getType() {
        return type;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    public BluetoothGattDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * The status is passed through unchanged from the callback, so 0 means
     * BluetoothGatt.GATT_SUCCESS.
     */
    public int getStatus() {
        return status;
    }
}
