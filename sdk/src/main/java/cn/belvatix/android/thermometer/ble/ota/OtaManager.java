package cn.belvatix.android.thermometer.ble.ota;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import cn.belvatix.android.thermometer.ble.BleCallback;

import com.basic.util.ClsUtil;
import com.basic.util.CommonUtil;
import com.orhanobut.logger.Logger;

import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Runs the firmware update as a chain of GATT callbacks: every write ack leads to a status read,
 * and every accepted status moves on by step. Step 0 waits for the start address, 1 sends blocks,
 * 2 waits for the end address.
 */
public class OtaManager {

    private static final UUID UUID_OTA_SERVICE = UUID.fromString(GattAttributes.SPOTA_SERVICE);
    private static final UUID UUID_OTA_MEM_DEV_UUID = UUID.fromString(GattAttributes.SPOTA_MEM_DEV_UUID);
    private static final UUID UUID_OTA_GPIO_MAP_UUID = UUID.fromString(GattAttributes.SPOTA_GPIO_MAP_UUID);
    private static final UUID UUID_OTA_MEM_INFO_UUID = UUID.fromString(GattAttributes.SPOTA_MEM_INFO_UUID);
    private static final UUID UUID_OTA_PATCH_LEN_UUID = UUID.fromString(GattAttributes.SPOTA_PATCH_LEN_UUID);
    private static final UUID UUID_OTA_PATCH_DATA_UUID = UUID.fromString(GattAttributes.SPOTA_PATCH_DATA_UUID);
    private static final UUID UUID_OTA_SERV_STATUS_UUID = UUID.fromString(GattAttributes.SPOTA_SERV_STATUS_UUID);

    private int step;
    private PatchData patchData;
    private PatchData.Block block;
    private boolean isSendData;
    private BleCallback bleCallback;
    private BluetoothGatt bluetoothGatt;
    private BluetoothGattCharacteristic otaMemDevCharacteristic;
    private BluetoothGattCharacteristic otaGpioMapCharacteristic;
    private BluetoothGattCharacteristic otaMemInfoCharacteristic;
    private BluetoothGattCharacteristic otaPatchLenCharacteristic;
    private BluetoothGattCharacteristic otaPatchDataCharacteristic;
    private BluetoothGattCharacteristic otaServStatusCharacteristic;

    /**
     * step becomes 1 only after the first accepted status, so this is false while the
     * start-address write is pending and again after the reset or a failure.
     */
    public boolean isTransferring() {
        return step > 0;
    }

    /**
     * Fills the characteristic fields only when given the OTA service; call it for the discovered
     * services before start.
     */
    public void initCharacteristic(BluetoothGattService gattService) {
        if (UUID_OTA_SERVICE.equals(gattService.getUuid())) {
            for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                if (UUID_OTA_GPIO_MAP_UUID.equals(gattCharacteristic.getUuid())) {
                    otaGpioMapCharacteristic = gattCharacteristic;
                } else if (UUID_OTA_MEM_DEV_UUID.equals(gattCharacteristic.getUuid())) {
                    otaMemDevCharacteristic = gattCharacteristic;
                } else if (UUID_OTA_MEM_INFO_UUID.equals(gattCharacteristic.getUuid())) {
                    otaMemInfoCharacteristic = gattCharacteristic;
                } else if (UUID_OTA_PATCH_DATA_UUID.equals(gattCharacteristic.getUuid())) {
                    otaPatchDataCharacteristic = gattCharacteristic;
                } else if (UUID_OTA_PATCH_LEN_UUID.equals(gattCharacteristic.getUuid())) {
                    otaPatchLenCharacteristic = gattCharacteristic;
                } else if (UUID_OTA_SERV_STATUS_UUID.equals(gattCharacteristic.getUuid())) {
                    otaServStatusCharacteristic = gattCharacteristic;
                }
            }
        }
    }

    /**
     * An empty patch fails at once without any write; an exception while reading the stream also
     * reports OPERATE_FAIL.
     */
    public void start(InputStream is, BluetoothGatt bluetoothGatt, BleCallback bleCallback) {
        this.bluetoothGatt = bluetoothGatt;
        this.bleCallback = bleCallback;

        try {
            this.patchData = new PatchData(is);
            this.step = 0;

            if (patchData.getTotal() > 0) {
                setStartAddress();
            } else {
                otaError();
            }
        } catch (Exception e) {
            e.printStackTrace();
            refreshView(BleCallback.BleStatus.OPERATE_FAIL, null);
        }
    }

    /**
     * Returns true when the characteristic belongs to OTA, so the caller can stop dispatching it.
     */
    public boolean ackWrite(BluetoothGattCharacteristic characteristic, int status) {
        if (UUID_OTA_MEM_DEV_UUID.equals(characteristic.getUuid())) {
            // No status read follows the reset write; step is already 0 and END_OTA has been
            // reported.
            if (!Arrays.equals(GattAttributes.ADDRESS_RESET, characteristic.getValue())) {
                readServStatus();
            }
            return true;
        } else if (UUID_OTA_GPIO_MAP_UUID.equals(characteristic.getUuid())) {
            readServStatus();
            return true;
        } else if (UUID_OTA_MEM_INFO_UUID.equals(characteristic.getUuid())) {
            readServStatus();
            return true;
        } else if (UUID_OTA_PATCH_LEN_UUID.equals(characteristic.getUuid())) {
            readServStatus();
            return true;
        } else if (UUID_OTA_PATCH_DATA_UUID.equals(characteristic.getUuid())) {
            // Chunks of one block are written back to back; the status is read only once the whole
            // block is out.
            if (block.isEnd()) {
                readServStatus();
            } else {
                sendData(block);
            }
            return true;
        }

        return false;
    }

    /**
     * A status of 0x10, 0x01, 0x02 or 0x03 lets the step proceed; anything else, including null,
     * ends with OPERATE_FAIL.
     */
    public boolean ackRead(BluetoothGattCharacteristic characteristic, int status) {
        if (UUID_OTA_SERV_STATUS_UUID.equals(characteristic.getUuid())) {
            byte[] value = characteristic.getValue();
            if (Arrays.equals(value, new byte[]{0x10})
                    || Arrays.equals(value, new byte[]{0x01})
                    || Arrays.equals(value, new byte[]{0x02})
                    || Arrays.equals(value, new byte[]{0x03})) {
                switch (step) {
                    case 0:
                        Logger.i("OTA set start address");
                        step++;
                        sendNextBlock();
                        break;

                    case 1:
                        // The first status after a length write switches the block from its length
                        // to its data.
                        if (!isSendData) {
                            isSendData = true;
                        }

                        sendBlock();
                        break;

                    case 2:
                        Logger.i("OTA set end address， next to reboot");
                        setReset();
                        break;
                }
            } else {
                String error = "OTA error!";
                if (value != null && value.length > 0)
                    error += " return error value :" + ClsUtil.Bytes2HexString(value);
                Logger.i(error);
                otaError();
            }

            return true;
        }

        return false;
    }

    private void setStartAddress() {
        if (bluetoothGatt == null) {
            otaError();
            return;
        }
        otaMemDevCharacteristic.setValue(GattAttributes.ADDRESS_START);
        bluetoothGatt.writeCharacteristic(otaMemDevCharacteristic);
    }

    private void setEndAddress() {
        if (bluetoothGatt == null) {
            otaError();
            return;
        }
        otaMemDevCharacteristic.setValue(GattAttributes.ADDRESS_END);
        bluetoothGatt.writeCharacteristic(otaMemDevCharacteristic);
    }

    private void setReset() {
        if (bluetoothGatt == null) {
            otaError();
            return;
        }
        otaMemDevCharacteristic.setValue(GattAttributes.ADDRESS_RESET);
        bluetoothGatt.writeCharacteristic(otaMemDevCharacteristic);
        // step is reset and END_OTA reported as soon as the reset write is issued, without waiting
        // for its ack.
        step = 0;
        refreshView(BleCallback.BleStatus.END_OTA, null);
    }

    @SuppressWarnings("unused")
    private void setGPIO() {
        if (bluetoothGatt == null) {
            otaError();
            return;
        }
        otaGpioMapCharacteristic.setValue(GattAttributes.GPIO);
        bluetoothGatt.writeCharacteristic(otaGpioMapCharacteristic);
    }

    private void sendNextBlock() {
        // Each block starts with its own length write, so data mode is cleared before taking the
        // next block.
        isSendData = false;
        block = patchData.getNext();
        sendBlock();
        // Progress counts bytes taken from the patch, not bytes acked: for a 1000-byte patch the
        // first block gives 0.24.
        refreshView(BleCallback.BleStatus.PROGRESS_OTA, CommonUtil.convertFloatToInt(patchData.getProgress(), 100));
    }

    private void sendBlock() {
        if (!isSendData) {
            setFileLength(block.getLen());
        } else {
            // Reached on the status read after a block's last chunk: either the next block starts
            // or, after the final one, step 2 and the end address follow.
            if (block.isEnd()) {
                if (patchData.isEnd()) {
                    step++;
                    Logger.i("OTA send data successfully，next to set end address");
                    setEndAddress();
                } else {
                    sendNextBlock();
                }
            } else {
                sendData(block);
            }
        }
    }

    private void setFileLength(int len) {
        if (bluetoothGatt == null) {
            otaError();
            return;
        }
        // The length goes out as a little-endian uint16 at offset 0; a block holds at most 240
        // bytes.
        otaPatchLenCharacteristic.setValue(len, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        bluetoothGatt.writeCharacteristic(otaPatchLenCharacteristic);
    }

    private void readServStatus() {
        if (bluetoothGatt == null) {
            otaError();
            return;
        }
        bluetoothGatt.readCharacteristic(otaServStatusCharacteristic);
    }

    private void sendData(PatchData.Block block) {
        if (bluetoothGatt == null) {
            otaError();
            return;
        }
        otaPatchDataCharacteristic.setValue(block.getNextBytes());
        bluetoothGatt.writeCharacteristic(otaPatchDataCharacteristic);
    }

    private void refreshView(BleCallback.BleStatus bleState, Object obj) {
        bleCallback.callback(bleState, obj);
    }

    private void otaError() {
        step = 0;
        refreshView(BleCallback.BleStatus.OPERATE_FAIL, null);
    }
}
