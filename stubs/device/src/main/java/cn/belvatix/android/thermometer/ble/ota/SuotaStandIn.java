/*
 * Device stand-in part (test scope, not part of the SDK): the SUOTA service of a device, as
 * OtaManager drives it. It sits in the SDK's ota package only to read the UUIDs and addresses of
 * the package-private ota.GattAttributes, and serves the characteristics OtaManager uses. After
 * the start address it takes each block as its length (uint16, low byte first) and then its data
 * in chunks, and keeps the blocks in order; the end address closes the image and the reset
 * address reboots the device. The status characteristic reads 0x10 once started and 0x02 after
 * each whole block and after the end.
 */
package cn.belvatix.android.thermometer.ble.ota;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

public class SuotaStandIn {

    private static final byte[] STARTED = new byte[]{0x10};
    private static final byte[] COMPLETE = new byte[]{0x02};

    private final BluetoothGattService service = new BluetoothGattService(
            UUID.fromString(GattAttributes.SPOTA_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic status;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private int blockLeft;
    private byte[] image;
    private boolean reset;

    public SuotaStandIn() {
        for (String uuid : new String[]{GattAttributes.SPOTA_MEM_DEV_UUID, GattAttributes.SPOTA_PATCH_LEN_UUID,
                GattAttributes.SPOTA_PATCH_DATA_UUID}) {
            add(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE);
        }
        status = add(GattAttributes.SPOTA_SERV_STATUS_UUID, BluetoothGattCharacteristic.PROPERTY_READ);
        status.setValue(new byte[]{0});
    }

    public BluetoothGattService getService() {
        return service;
    }

    /**
     * Takes a value the phone wrote; false when the characteristic is not one of this service.
     */
    public boolean onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        UUID uuid = characteristic.getUuid();
        if (uuid.equals(UUID.fromString(GattAttributes.SPOTA_MEM_DEV_UUID))) {
            if (Arrays.equals(value, GattAttributes.ADDRESS_START)) {
                received.reset();
                image = null;
                status.setValue(STARTED);
            } else if (Arrays.equals(value, GattAttributes.ADDRESS_END)) {
                image = received.toByteArray();
                status.setValue(COMPLETE);
            } else if (Arrays.equals(value, GattAttributes.ADDRESS_RESET)) {
                // The reset address only sets a flag here; a real device reboots and drops the
                // link, while this one stays connected and keeps serving.
                reset = true;
            }
        } else if (uuid.equals(UUID.fromString(GattAttributes.SPOTA_PATCH_LEN_UUID))) {
            blockLeft = (value[0] & 0xFF) | (value[1] & 0xFF) << 8;
        } else if (uuid.equals(UUID.fromString(GattAttributes.SPOTA_PATCH_DATA_UUID))) {
            received.write(value, 0, value.length);
            blockLeft -= value.length;
            if (blockLeft == 0) {
                status.setValue(COMPLETE);
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * The image put together from the blocks between the start and the end address; null until
     * the end address came.
     */
    public byte[] getImage() {
        return image;
    }

    /**
     * True once the phone told the device to reboot.
     */
    public boolean isReset() {
        return reset;
    }

    private BluetoothGattCharacteristic add(String uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        return characteristic;
    }
}
