/*
 * Runs a fixed ten-second Bluetooth LE scan and picks the nearest device whose name matches a
 * given name, judging nearness by the strongest signal seen. doScan arms the timeout on the
 * handler of the creating thread and starts the scanner on the BLE_SCAN worker thread. Each result
 * from either scanner API goes through handlerResult, which keeps the best candidate. When the
 * timeout fires, the scan is stopped and the callback receives SCAN_SUC with the chosen device, or
 * SCAN_FAIL with the number of results seen.
 */
package cn.belvatix.android.thermometer.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.basic.thread.LollypopHandler;
import com.basic.thread.LollypopThreadPool;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;

class BleScan {

    private static final int SCAN_TIMEOUT = 10000;
    private BluetoothAdapter bluetoothAdapter;
    private BleCallback scanCallback;
    private final Handler scanHandler = new Handler();
    private final LollypopHandler threadHandler;
    private String deviceName;
    private boolean isScanning;
    private ScanCallback bleScanCallback;
    private BluetoothDevice nearestDevice;
    /**
     * Reset to -999 for each scan, below the RSSI values the platform reports, so the first
     * matching device wins the first comparison.
     */
    private int strongestRSSI;
    private int deviceCount;

    BleScan() {
        threadHandler = LollypopThreadPool.getInstance().get("BLE_SCAN");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (bleScanCallback == null) {
                // Made once per object, so the same instance passed to startScan can later be
                // passed to stopScan.
                bleScanCallback = new ScanCallback() {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        handlerResult(result.getDevice(), result.getRssi());
                    }

                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void onBatchScanResults(List<ScanResult> results) {
                        for (ScanResult sr : results) {
                            Logger.i("ble ScanResult - Results : " + sr.toString());
                        }
                    }

                    @Override
                    public void onScanFailed(int errorCode) {
                        Logger.e("ble Scan Failed Error Code: " + errorCode);
                    }
                };
            }
        }
    }

    void doScan(BluetoothAdapter adapter, String deviceName, BleCallback callback) {
        this.scanCallback = callback;
        this.bluetoothAdapter = adapter;
        this.deviceName = deviceName;

        Logger.i("ble begin scan ble ...");

        // The callback, adapter and name are replaced before this check, so a call during a
        // running scan changes where the pending timeout reports and which name later results must
        // match.
        if (isScanning) {
            Logger.w("ble it is scanning, directly return");
            return;
        }

        isScanning = true;
        deviceCount = 0;
        strongestRSSI = -999;
        nearestDevice = null;
        // The timeout is posted only for a new scan, so the scan ends 10 s after it started.
        scanHandler.postDelayed(scanRunnable, SCAN_TIMEOUT);

        threadHandler.post(new Runnable() {
            public void run() {
                Logger.i("ble SDK_INT = " + Build.VERSION.SDK_INT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    ScanSettings settings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

                    List<ScanFilter> filters = new ArrayList<ScanFilter>();

                    // No scan is started when the scanner is unavailable, for example with
                    // Bluetooth off; the timeout then reports SCAN_FAIL with a count of 0.
                    if (bluetoothAdapter.getBluetoothLeScanner() != null) {
                        Logger.i("ble getBluetoothLeScanner startScan");
                        bluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, bleScanCallback);
                    }
                } else {
                    //noinspection deprecation
                    boolean isStart = bluetoothAdapter.startLeScan(leScanCallback);
                    Logger.i("ble startLeScan scan ： " + isStart);
                }
            }
        });
    }

    private final Runnable scanRunnable = new Runnable() {
        public void run() {
            Logger.i("ble scan timeout after " + SCAN_TIMEOUT);
            // Stops first, so results that arrive late are ignored before nearestDevice is read.
            stopScan();
            scanHandler.removeCallbacks(this);

            if (nearestDevice != null) {
                Logger.i("ble find device address : " + nearestDevice.getAddress());
                scanCallback.callback(BleCallback.BleStatus.SCAN_SUC, nearestDevice);
            } else {
                Logger.i("ble scan failed, deviceCount = " + deviceCount);
                scanCallback.callback(BleCallback.BleStatus.SCAN_FAIL, deviceCount);
            }
        }

    };

    private void stopScan() {
        if (!isScanning) {
            return;
        }

        isScanning = false;

        // The scanner is stopped on the worker thread, while the flag is cleared at once so
        // handlerResult drops anything that still arrives.
        threadHandler.post(new Runnable() {
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (bluetoothAdapter == null || bluetoothAdapter.getBluetoothLeScanner() == null) {
                        return;
                    }
                    try {
                        Logger.i("ble getBluetoothLeScanner stopScan");
                        bluetoothAdapter.getBluetoothLeScanner().stopScan(bleScanCallback);
                    } catch (IllegalStateException e) {
                        Logger.e("ble getBluetoothLeScanner stopScan error");
                    }
                } else {
                    //noinspection deprecation
                    bluetoothAdapter.stopLeScan(leScanCallback);
                }
            }
        });
    }

    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            handlerResult(device, rssi);
        }
    };

    private void handlerResult(BluetoothDevice device, int rssi) {
        if (!isScanning) {
            return;
        }
        // Counts every result callback, including repeats from one device and devices that do not
        // match.
        deviceCount++;
        Logger.i("ble find devices : " + device.getName() + ", " + device.getAddress() + ", " + device.getType() + ", " + rssi);

        // Only LE-only devices whose upper-cased name equals deviceName qualify, so deviceName
        // must be given in upper case to match. Example: results for one name at -70 and then -55
        // keep the -55 device, and a later -55 does not replace it because the comparison is
        // strict.
        if (BluetoothDevice.DEVICE_TYPE_LE == device.getType()
                && !TextUtils.isEmpty(device.getName())
                && device.getName().toUpperCase().equals(deviceName)) {
            if (rssi > strongestRSSI) {
                strongestRSSI = rssi;
                nearestDevice = device;
            }
        }
    }
}
