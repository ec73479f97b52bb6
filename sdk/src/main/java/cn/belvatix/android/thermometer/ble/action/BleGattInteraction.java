/*
 * Turns one queued request into one BluetoothGatt call. It looks up the characteristic by the
 * request's UUID, then switches on actionType to read, write, or change notifications. For
 * notifications, it sets the local notification flag and then writes the peer's client
 * configuration descriptor. The return value only tells whether the stack accepted the operation.
 */
package cn.belvatix.android.thermometer.ble.action;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import cn.belvatix.android.thermometer.ble.BleConnection;
import cn.belvatix.android.thermometer.ble.action.request.BleRequest;
import cn.belvatix.android.thermometer.ble.action.request.BleRequestValueType;

import com.orhanobut.logger.Logger;

import java.util.Map;
import java.util.UUID;

/**
 * Starts the GATT operation of one request; the answer comes back through BleConnection's
 * callback.
 */
public class BleGattInteraction {

    /**
     * This is the standard Client Characteristic Configuration descriptor (16-bit number 0x2902 on
     * the Bluetooth base UUID), and writing it switches notify or indicate on the device.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Returns false when the operation could not be started (no GATT, the device lacks the
     * characteristic, or the stack refused), and the queue then skips the request.
     */
    public boolean doInteractive(BluetoothGatt gatt, BleRequest request,
                                 Map<UUID, BluetoothGattCharacteristic> characteristics,
                                 BleConnection.IResponse response) {
        // The map must not be null, or this lookup throws before the null checks below.
        BluetoothGattCharacteristic characteristic = characteristics.get(request.getCharacteristicUUID());
        if (gatt == null || characteristic == null) {
            Logger.w("ble no characteristic for request : " + request.getCharacteristicUUID());
            return false;
        }
        // An action type that has no case below leaves this false, so the request is treated as
        // not started.
        boolean started = false;
        switch (request.actionType) {
            case READ:
                started = gatt.readCharacteristic(characteristic);
                break;
            case WRITE:
                if (request.valueType == BleRequestValueType.UINT16) {
                    // Android writes FORMAT_UINT16 little-endian at the given offset; for example,
                    // valueInt 600 at offset 0 becomes the bytes 0x58, 0x02.
                    characteristic.setValue(request.valueInt, BluetoothGattCharacteristic.FORMAT_UINT16, request.offset);
                } else {
                    // Every other value type sends the raw value array unchanged.
                    characteristic.setValue(request.value);
                }
                started = gatt.writeCharacteristic(characteristic);
                break;
            case SET_NOTIFICATION:
                // An indicate-only characteristic (the temperature measurement) is enabled with
                // the indication value; notify wins when both are offered.
                byte[] enable = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                        ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                // With valueBoolean true, a notify-capable characteristic gets
                // ENABLE_NOTIFICATION_VALUE (01 00) and an indicate-only one gets
                // ENABLE_INDICATION_VALUE (02 00). With false, the local flag is cleared and 00 00
                // is written.
                started = setNotification(gatt, characteristic, request.valueBoolean,
                        request.valueBoolean ? enable : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                break;
            case SET_INDICATION:
                // Here the request's own bytes become the descriptor value, and the local flag is
                // set to true whatever those bytes are.
                started = setNotification(gatt, characteristic, true, request.value);
                break;
        }
        Logger.i("ble " + request.actionType + " " + request.getCharacteristicUUID() + " started : " + started);
        return started;
    }

    /**
     * Returns false if the characteristic has no configuration descriptor or the local flag could
     * not be set.
     */
    private boolean setNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                    boolean enable, byte[] cccd) {
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // Because of short-circuit evaluation, a missing descriptor returns before
        // setCharacteristicNotification runs, so the local flag is left unchanged.
        if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        descriptor.setValue(cccd);
        // True only means the descriptor write was queued; its result arrives later through the
        // GATT callback.
        return gatt.writeDescriptor(descriptor);
    }
}
