/*
 * Scans for one Bluetooth LE device by its address and reports each match to a BleCallback, or a
 * failure if a timeout passes first. doScan records the callback and target address, arms the
 * timeout on the handler of the creating thread, and starts the platform scanner on the BLE_SCAN
 * worker thread. Results from either scanner API funnel into handlerResult. The timeout length is
 * kept in SharedPreferences and grows toward how long past matches took, and the scanning flag is
 * static, so every instance in the process shares it. A match or a timeout does not stop the
 * scanner; only stopScan ends a scan.
 */
package cn.belvatix.android.thermometer.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import cn.belvatix.android.thermometer.ble.utils.ScanInfoUtils;

import com.basic.thread.LollypopHandler;
import com.basic.thread.LollypopThreadPool;
import com.basic.util.ClsUtil;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;

@Deprecated
class BleScanConnect {

    /**
     * Static, so a scan begun through one instance makes doScan on any other instance return early
     * until stopScan clears it.
     */
    private static boolean isScanning;

    private BluetoothAdapter bluetoothAdapter;
    private BleCallback scanCallback;
    private static final String BLE_SCAN_CONNECT_TIMEOUT = "BLE_SCAN_CONNECT_TIMEOUT";
    private static final int SCAN_TIMEOUT = 10000;
    private final Handler scanHandler = new Handler();
    private final LollypopHandler threadHandler;
    private String address;
    private ScanCallback bleScanCallback;
    /**
     * Counts every result callback during the current scan, not distinct devices, so one device
     * advertising repeatedly raises it each time; it is reported with a timeout failure.
     */
    private int deviceCount;
    private byte[] scanRecord;
    private Context context;
    /**
     * Start time of the current scan in milliseconds, used by handlerResult to measure how long a
     * match took.
     */
    private long currentTime;

    BleScanConnect(Context context, BluetoothAdapter bluetoothAdapter) {
        this.context = context;
        this.bluetoothAdapter = bluetoothAdapter;
        threadHandler = LollypopThreadPool.getInstance().get("BLE_SCAN");
    }

    /**
     * Posts the timeout check using the stored timeout; it does not remove an earlier posting, so
     * each call adds another pending check.
     */
    void setTimeout() {
        scanHandler.postDelayed(scanRunnable, getTimeout(context));
    }

    /**
     * The callback and address are replaced and a timeout is armed even when a scan is already
     * running, so a second call retargets the running scan and reports to the new callback.
     */
    void doScan(BleCallback callback, String address) {
        this.scanCallback = callback;
        this.address = address;
        setTimeout();

        if (isScanning) {
            Logger.w("ble scan connect is scanning, directly return");
            return;
        }

        // With no adapter or Bluetooth off, nothing is scanned and the flag stays false, so the
        // timeout posted above returns early when it fires.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return;
        }

        Logger.i("ble scan connect begin scan " + this.address);

        isScanning = true;
        deviceCount = 0;
        currentTime = System.currentTimeMillis();
        
        threadHandler.post(new Runnable() {
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    new ScanFilter.Builder().setDeviceAddress(BleScanConnect.this.address).build();
                    // The filter list passed to startScan is empty, so every advertisement reaches
                    // handlerResult, which does the address match itself.
                    List<ScanFilter> filters = new ArrayList<>();

                    // A new ScanCallback is made for each scan and kept in the field, because
                    // stopping the Lollipop scanner needs the same object that was passed to
                    // startScan.
                    bleScanCallback = new ScanCallback() {
                        @TargetApi(21)
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            handlerResult(result.getDevice(),
                                    result.getScanRecord() != null ? result.getScanRecord().getBytes() : null);
                        }

                        @TargetApi(21)
                        @Override
                        public void onBatchScanResults(List<ScanResult> results) {
                            for (ScanResult sr : results) {
                                Logger.d("ble scan connect Result - Results : " + sr.toString());
                            }
                        }

                        @Override
                        public void onScanFailed(int errorCode) {
                            Logger.i("Scan Failed Error Code: " + errorCode);
                        }
                    };

                    ScanSettings settings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

                    bluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, bleScanCallback);
                    
                } else {
                    @SuppressWarnings("deprecation")
                    boolean isStart = bluetoothAdapter.startLeScan(leScanCallback);
                    Logger.i("ble scan connect  connect ： " + isStart);
                }
            }
        });
    }

    /**
     * Fires when no match re-armed the timeout in time. It reports SCAN_ADDRESS_FAIL with the
     * result count but leaves isScanning and the scanner as they are, so stopScan must still end
     * the scan.
     */
    private final Runnable scanRunnable = new Runnable() {
        public void run() {
            if (!isScanning) {
                return;
            }
            Logger.i("ble scan connect scan fail timeout after " + getTimeout(context) + ", deviceCount = " + deviceCount);
            scanHandler.removeCallbacks(scanRunnable);
            scanCallback.callback(BleCallback.BleStatus.SCAN_ADDRESS_FAIL, deviceCount);
        }
    };

    void stopScan() {
        if (!isScanning) {
            return;
        }
        Logger.i("ble scan connect stopScan");
        scanHandler.removeCallbacks(scanRunnable);
        isScanning = false;
        threadHandler.post(runnable);
    }

    /**
     * Runs on the BLE_SCAN thread. On Lollipop and later it returns early when no ScanCallback was
     * ever created, since there is no scan to stop.
     */
    private final Runnable runnable = new Runnable() {
        public void run() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (bluetoothAdapter == null || bluetoothAdapter.getBluetoothLeScanner() == null || bleScanCallback == null) {
                    return;
                }
                try {
                    bluetoothAdapter.getBluetoothLeScanner().stopScan(bleScanCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                //noinspection deprecation
                bluetoothAdapter.stopLeScan(leScanCallback);
            }
        }
    };

    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            handlerResult(device, scanRecord);
        }
    };

    /**
     * Called from both scanner APIs; results that arrive after stopScan cleared the flag are
     * ignored, and an empty target address matches nothing.
     */
    private void handlerResult(BluetoothDevice device, byte[] scanRecord) {
        if (!isScanning) {
            return;
        }
        deviceCount++;
        if (!TextUtils.isEmpty(address)
                && address.equals(device.getAddress())) {
            this.scanRecord = scanRecord;
            ScanInfoUtils.setVersionFlag(context, scanRecord);

            Logger.d("ble scan connect find devices : " + (scanRecord == null ? "" : ClsUtil.Bytes2HexString(scanRecord)));
            
            if (currentTime > 0) {
                // Grow the stored timeout to the time this scan took, up to 20 seconds
                int dis = (int) (System.currentTimeMillis() - currentTime);
                // Example: with a stored timeout of 10000 ms, a match 13500 ms after the scan
                // began stores 13500, and a match after 25000 ms leaves 10000 in place. The start
                // time is not reset on a match, so later matches are measured from the scan's
                // start.
                if (dis > getTimeout(context) && dis <= 20 * 1000) {
                    setTimeout(context, dis);
                }
            }
            scanCallback.callback(BleCallback.BleStatus.SCAN_ADDRESS_SUC, device);
            // removeCallbacks drops every pending posting, and setTimeout then opens a fresh
            // window while scanning goes on, so a failure is reported only if that window passes
            // without another match.
            scanHandler.removeCallbacks(scanRunnable);
            setTimeout();
        }
    }

    byte[] getScanRecord() {
        return scanRecord;
    }

    boolean isScanning() {
        return isScanning;
    }

    private void setTimeout(Context context, int millis) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(BLE_SCAN_CONNECT_TIMEOUT,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(BLE_SCAN_CONNECT_TIMEOUT, millis);
        editor.apply();
    }

    /**
     * Returns the learned timeout, or 10000 ms when none has been stored yet.
     */
    private int getTimeout(Context context) {
        SharedPreferences settings = context.getSharedPreferences(
                BLE_SCAN_CONNECT_TIMEOUT, Context.MODE_PRIVATE);
        return settings.getInt(BLE_SCAN_CONNECT_TIMEOUT, SCAN_TIMEOUT);
    }
}
