/*
 * Runs a firmware update over a GATT service as a step machine driven by GATT callbacks.
 * initCharacteristic caches the service's characteristics, then start loads the image file named
 * after serverVersion from the app's Downloads directory into PatchData and writes the start
 * address. The caller must route write completions into ackWrite, which mostly reads the status
 * characteristic, and read completions into ackRead, which checks the status byte and advances
 * step. Steps go from start address to GPIO, then for each block a length write followed by data
 * chunks, then the end address and a reset. The fields step, block and isSendData carry state
 * between callbacks, and any failure reports OPERATE_FAIL.
 */
package cn.belvatix.android.thermometer.ble.ota;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Environment;

import cn.belvatix.android.thermometer.ble.BleCallback;
import cn.belvatix.android.thermometer.ble.utils.DeviceInformationServiceUtil;

import com.basic.util.ClsUtil;
import com.basic.util.CommonUtil;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * One instance holds the state for one update at a time, and its fields are shared across the
 * callback chain.
 */
public class OtaManager {

    /** OTA Service uuid */
    public static final UUID UUID_OTA_SERVICE           = UUID.fromString("0000fef5-0000-1000-8000-00805f9b34fb");
    /** OTA Service characteristic uuid */
    public static final UUID UUID_OTA_MEM_DEV_UUID      = UUID.fromString("8082caa8-41a6-4021-91c6-56f9b954cc34");
    public static final UUID UUID_OTA_GPIO_MAP_UUID     = UUID.fromString("724249f0-5ec3-4b5f-8804-42345af08651");
    public static final UUID UUID_OTA_MEM_INFO_UUID     = UUID.fromString("6c53db25-47a1-45fe-a022-7c92fb334fd4");
    public static final UUID UUID_OTA_PATCH_LEN_UUID    = UUID.fromString("9d84b9a3-000c-49d8-9183-855b673fda31");
    public static final UUID UUID_OTA_PATCH_DATA_UUID   = UUID.fromString("457871e8-d516-4ca1-9116-57d0b17b9cb2");
    public static final UUID UUID_OTA_SERV_STATUS_UUID  = UUID.fromString("5f78df94-798c-46f5-990a-b3eb6a065c88");


    /**
     * These fields stay null until initCharacteristic sees the OTA service, and the set and send
     * methods write to them directly, so initCharacteristic must run before start.
     */
    private BluetoothGattCharacteristic otaMemDevCharacteristic;
    private BluetoothGattCharacteristic otaGpioMapCharacteristic;
    private BluetoothGattCharacteristic otaMemInfoCharacteristic;
    private BluetoothGattCharacteristic otaPatchLenCharacteristic;
    private BluetoothGattCharacteristic otaPatchDataCharacteristic;
    private BluetoothGattCharacteristic otaServStatusCharacteristic;
    private BleCallback bleCallback;
    private BluetoothGatt bluetoothGatt;
    private String serverVersion;
    private int step; // 0设置起始地址，1设置GPIO，2发送数据，3设置结束地址
    private PatchData patchData;
    /**
     * This is the current PatchData block, replaced each time sendNextBlock fetches the next one.
     */
    private PatchData.Block block;
    /**
     * This is false while the current block's length write still awaits its status read. ackRead
     * step 2 sets it to true, which moves sendBlock on to the data writes.
     */
    private boolean isSendData;
    private Context context;

    // 判断是否正在传输状态
    public boolean isTransferring() {
        // Step 0 counts as not transferring even after start has written the start address, until
        // the first successful status read moves step to 1.
        return step > 0;
    }

    public void initCharacteristic(BluetoothGattService service) {
        // Characteristics of other services are ignored, and calling this again with the OTA
        // service overwrites the cached fields.
        if(UUID_OTA_SERVICE.equals(service.getUuid())) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (UUID_OTA_GPIO_MAP_UUID.equals(characteristic.getUuid())) {
                    otaGpioMapCharacteristic = characteristic;
                } else if (UUID_OTA_MEM_DEV_UUID.equals(characteristic.getUuid())) {
                    otaMemDevCharacteristic = characteristic;
                } else if (UUID_OTA_MEM_INFO_UUID.equals(characteristic.getUuid())) {
                    otaMemInfoCharacteristic = characteristic;
                } else if (UUID_OTA_PATCH_DATA_UUID.equals(characteristic.getUuid())) {
                    otaPatchDataCharacteristic = characteristic;
                } else if (UUID_OTA_PATCH_LEN_UUID.equals(characteristic.getUuid())) {
                    otaPatchLenCharacteristic = characteristic;
                } else if (UUID_OTA_SERV_STATUS_UUID.equals(characteristic.getUuid())) {
                    otaServStatusCharacteristic = characteristic;
                }
            }
        }
    }

    /**
     * 开始OTA升级， 步骤说明：
     * 1.设置起始位置 2.设置中断口 3.发送数据， 发送块（
     * <1>.block数据为0的时候发送fileLength <2>.block开始发报文 <3>.如果有下一个block继续循环<2> <4>.
     * 4.stop address <5>. reset
     */
    public void start(Context context, String serverVersion, BluetoothGatt bluetoothGatt, BleCallback bleCallback) {
        // These are stored before the file lookup because getFile matches against the
        // serverVersion field, and refreshView needs bleCallback.
        this.bluetoothGatt = bluetoothGatt;
        this.bleCallback = bleCallback;
        this.serverVersion = serverVersion;
        this.context = context;

        File file = getFile(context);
        // If no file is named exactly serverVersion, OPERATE_FAIL is reported and nothing is
        // written.
        if(file == null){
            refreshView(BleCallback.BleStatus.OPERATE_FAIL, null);
            return;
        }

        try {
            InputStream is = new FileInputStream(file);
            Logger.i("ota img size : " + is.available());
            patchData = new PatchData(is);
            // Step is reset so that the first successful status read is handled as step 0, the
            // start address.
            step = 0;
            // An image whose PatchData total is not above 0 ends in otaError instead of a write.
            if (patchData.getTotal() > 0) {
                setStartAddress();
            } else {
                otaError();
            }
        } catch (IOException e) {
            e.printStackTrace();
            refreshView(BleCallback.BleStatus.OPERATE_FAIL, null);
        }
    }

    /**
     * Returns true when the characteristic belongs to the OTA service, so the caller can stop
     * routing. The gattStatus value is not consulted.
     */
    public boolean ackWrite(BluetoothGattCharacteristic characteristic, int gattStatus) {
        if (UUID_OTA_MEM_DEV_UUID.equals(characteristic.getUuid())) {
            // A write of the reset value ends the sequence, so no status read follows it.
            if (!Arrays.equals(GattAttributes.ADDRESS_RESET, characteristic.getValue()))
                readServStatus();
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
            // Data chunks chain directly from one write completion to the next, with no status
            // read between them. Only when the block is used up is the status read, which in step
            // 2 leads back into sendBlock.
            if (block.isEnd())
                readServStatus();
            else
                sendData(block);
            return true;
        }
        return false;
    }

    /**
     * Only reads of the status characteristic are handled; any other read returns false.
     */
    public boolean ackRead(BluetoothGattCharacteristic characteristic, int gattStatus) {
        if (UUID_OTA_SERV_STATUS_UUID.equals(characteristic.getUuid())) {
            byte[] bytes = characteristic.getValue();
            // The success check ignores which step is current. A null value, an empty value or a
            // value longer than one byte fails the Arrays.equals checks and goes to the error
            // branch.
            if (Arrays.equals(bytes, new byte[]{0x10}) || Arrays.equals(bytes, new byte[]{0x01})
                    || Arrays.equals(bytes, new byte[]{0x02}) || Arrays.equals(bytes, new byte[]{0x03})) { // 如果回复0x10/0x01/0x02/0x03, 下一步
                switch (step) {
                    case 0:
                        Logger.i("OTA set start address，next to set GPIO");
                        // Step is raised before the next write, so the status read that follows it
                        // maps to the next case.
                        step++;
                        setGPIO();
                        break;
                    case 1:
                        Logger.i("OTA set GPIO，next to send data");
                        step++;
                        sendNextBlock();
                        break;
                    case 2:
                        // The first success after a length write marks the length as accepted.
                        // Later ones arrive after a block ends, and sendBlock then checks whether
                        // more blocks remain.
                        if (!isSendData)
                            isSendData = true;
                        sendBlock();
                        break;
                    case 3:
                        Logger.i("OTA set end address， next to reboot");
                        setReset();
                        break;
                    default:
                        break;
                }
            } else {
                String error = "OTA error!";
                // The hex dump is added only when the device returned at least one byte.
                if (bytes != null && bytes.length > 0) {
                    error += " return error value :" + ClsUtil.Bytes2HexString(bytes);
                }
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
        // Step returns to 0, so isTransferring reports false. The firmware version and END_OTA are
        // recorded as soon as the reset write is issued, without waiting for an acknowledgement.
        step = 0;
        DeviceInformationServiceUtil.setFirmwareVersion(context, serverVersion);
        refreshView(BleCallback.BleStatus.END_OTA, null);
    }

    private void setGPIO() {
        if (bluetoothGatt == null) {
            otaError();
            return;
        }
        otaGpioMapCharacteristic.setValue(GattAttributes.GPIO);
        bluetoothGatt.writeCharacteristic(otaGpioMapCharacteristic);
    }

    private void sendNextBlock() {
        isSendData = false;
        block = patchData.getNext();
        sendBlock();
        // Progress is reported once per block, after that block's length write has been queued.
        refreshView(BleCallback.BleStatus.PROGRESS_OTA, CommonUtil.convertFloatToInt(patchData.getProgress(), 100));
    }

    private void sendBlock() {
        // Within a block the order is the length first, then the data chunks, then the check for
        // the end of the block.
        if (!isSendData)
            setFileLength(block.getLen());
        else if (block.isEnd()) {
            // Once the last block has finished, step becomes 3 so that the status read after the
            // end-address write triggers the reset.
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

    private void setFileLength(int len) {
        if (bluetoothGatt == null) {
            otaError();
            return;
        }
        // The length is written as an unsigned 16-bit value at offset 0 in little-endian order, so
        // 300 (0x012C) becomes the bytes 0x2C and 0x01. Lengths above 65535 do not fit.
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
        // Each call to getNextBytes hands over the block's next chunk, and ackWrite keeps calling
        // it until block.isEnd().
        otaPatchDataCharacteristic.setValue(block.getNextBytes());
        bluetoothGatt.writeCharacteristic(otaPatchDataCharacteristic);
    }

    private void refreshView(BleCallback.BleStatus bleState, Object object) {
        // This relies on the bleCallback stored by start.
        bleCallback.callback(bleState, object);
    }

    private void otaError() {
        // Resetting step makes isTransferring false, while patchData and block keep their last
        // values.
        step = 0;
        refreshView(BleCallback.BleStatus.OPERATE_FAIL, null);
    }

    /**
     * The lookup uses the serverVersion field, not a parameter, and returns the first exact name
     * match. It returns null when the directory is unavailable, empty, or has no matching file.
     */
    public File getFile(Context context) {
        File downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (downloadDir != null) {
            File[] files = downloadDir.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if(file.getName().equals(serverVersion))
                        return file;
                }
            }
        }
        return null;
    }

    /**
     * This static form takes the version explicitly and uses the same lookup as getFile, so a
     * caller can check for the image before calling start.
     */
    public static boolean checkExist(Context context, String version){
        File downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (downloadDir != null) {
            File[] files = downloadDir.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if(file.getName().equals(version))
                        return true;
                }
            }
        }
        return false;
    }
}
