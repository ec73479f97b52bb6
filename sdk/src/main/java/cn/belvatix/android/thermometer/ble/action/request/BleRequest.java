package cn.belvatix.android.thermometer.ble.action.request;

import android.content.Context;

import cn.belvatix.android.thermometer.ble.BleCallback;
import cn.belvatix.be.model.DeviceType;

import java.util.UUID;

/**
 * One GATT operation of the request queue: which characteristic, how it is touched (actionType)
 * and which field carries the payload (valueType). BleGattInteraction reads the fields;
 * subclasses parse the answer in analyzeData and may set the status and object reported for it.
 */
public class BleRequest {

    public UUID characteristicUUID;
    public BleRequestActionType actionType;
    public BleRequestValueType valueType;
    /**
     * Bytes for writes that are not UINT16, and the raw descriptor value for SET_INDICATION.
     */
    public byte[] value;
    /**
     * Used by SET_NOTIFICATION: true enables, false disables.
     */
    public boolean valueBoolean;
    public int valueInt;
    /**
     * Byte offset of valueInt inside the characteristic value.
     */
    public int offset;
    public DeviceType deviceType;
    public BleCallback.BleStatus currentBleStatus;
    /**
     * Both stay null unless analyzeData sets them.
     */
    public Object object;

    /**
     * Parses the device's answer (the value read, written or notified). False makes the queue
     * retry the request.
     */
    public boolean analyzeData(Context context, byte[] value) {
        // The base class accepts any answer, including null, so requests that only write are never
        // retried.
        return true;
    }

    public UUID getCharacteristicUUID() {
        return characteristicUUID;
    }

    public BleCallback.BleStatus getCurrentBleStatus() {
        return currentBleStatus;
    }

    public Object getObject() {
        return object;
    }
}
