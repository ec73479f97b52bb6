/*
 * Runs a timed BLE scan, keeps the strongest-signal device whose name matches, and reports the
 * outcome once through BleCallback. doScan resets the scan state and schedules scanRunnable 10 s
 * later on scanHandler. It also starts the platform scan on the BLE_SCAN worker, using the API 21
 * scanner or the older startLeScan. Each result passes through handlerResult, which counts it and
 * keeps the best match. On timeout the scan stops and reports SCAN_SUC with the device, or
 * SCAN_FAIL with the result count.
 */
package cn.belvatix.android.thermometer.ble.base;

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

import cn.belvatix.android.thermometer.ble.BleCallback;

import com.basic.thread.LollypopHandler;
import com.basic.thread.LollypopThreadPool;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 *
 *  扫描Ble设备
 *
 */
public class BleScan {

    /**
     * Bound to the Looper of the creating thread, so scanRunnable and the final callback run
     * there, while start and stop run on threadHandler.
     */
    private final Handler  scanHandler    = new Handler();
    private final LollypopHandler threadHandler;
    private BluetoothAdapter bluetoothAdapter;

    private static final int SCAN_TIMEOUT = 10000;
    private boolean isScanning;

    private BleCallback scanCallback;
    private String deviceName;
    private int strongestRSSI;
    /**
     * Counts every result delivered, including repeats from one device, not distinct devices.
     */
    private int deviceCount = 0;
    private ScanCallback bleScanCallback;
    private BluetoothDevice nearestDevice;      //最理想的设备

    BleScan() {
        threadHandler = LollypopThreadPool.getInstance().get("BLE_SCAN");

        //  设置回调函数
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && bleScanCallback == null) {
            // Built once, so start and stop pass the same callback object, which the scanner needs
            // in order to stop that scan.
            bleScanCallback = new ScanCallback() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    BluetoothDevice device = result.getDevice();
                    int rssi = result.getRssi();
                    handlerResult(device, rssi);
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

    void doScan(BluetoothAdapter bluetoothAdapter, String deviceName, BleCallback scanCallback) {
        this.scanCallback = scanCallback;
        this.bluetoothAdapter = bluetoothAdapter;
        this.deviceName = deviceName;

        Logger.i("ble begin scan ble ...");

        // The fields are replaced before this check, so a call during a scan makes the running
        // scan match the new name and report to the new callback.
        if (isScanning) {
            Logger.w("ble it is scanning, directly return");
            return;
        }

        isScanning = true;
        deviceCount = 0;
        strongestRSSI = -999;
        nearestDevice = null;
        scanHandler.postDelayed(scanRunnable, SCAN_TIMEOUT);

        threadHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.i("ble SDK_INT = " + Build.VERSION.SDK_INT);

                /**
                 * 此处要考虑手机系统版本
                 * 5.0的API有变化
                 */
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    /**
                     * 扫描模式 SCAN_MODE_LOW_LATENCY(2)：以最高占空比扫描
                     */
                    ScanSettings settings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .build();

                    // With no filters, every advertisement arrives and name matching happens in
                    // handlerResult.
                    ArrayList<ScanFilter> filters = new ArrayList<>();

                    // Without a scanner no scan starts, yet the timeout still reports SCAN_FAIL
                    // with a count of 0.
                    if (bluetoothAdapter.getBluetoothLeScanner() != null) {
                        Logger.i("ble getBluetoothLeScanner startScan");
                        bluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, bleScanCallback);
                    }
                } else {
                    boolean isStart = bluetoothAdapter.startLeScan(leScanCallback);
                    Logger.i("ble startLeScan scan ： " + isStart);
                }
            }
        });
    }

    private final Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.i("ble scan timeout after " + SCAN_TIMEOUT);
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
        if (isScanning) {
            // Cleared before the worker stops the scanner, so late results are dropped by
            // handlerResult and nearestDevice stays fixed for the report.
            isScanning = false;
            threadHandler.post(new Runnable() {
                @Override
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
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    }
                }
            });
        }
    }

    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            handlerResult(device, rssi);
        }
    };

    private void handlerResult(BluetoothDevice device, int rssi) {
        if (!isScanning) {
            return;
        }

        deviceCount++;

        Logger.i("ble find devices : " + device.getName() + ", " + device.getAddress() + ", " + device.getType() + ", " + rssi);

        // A result qualifies only if its type is DEVICE_TYPE_LE, which skips dual-mode devices,
        // its upper-cased name equals deviceName, and its RSSI beats the best so far. A deviceName
        // with lower-case letters matches nothing. Matching results at -70, -60 and -60 keep the
        // second device, because ties keep the earlier one.
        if (BluetoothDevice.DEVICE_TYPE_LE == device.getType()
                && !TextUtils.isEmpty(device.getName())
                && device.getName().toUpperCase().equals(deviceName)
                && rssi > strongestRSSI) {

            strongestRSSI = rssi;
            nearestDevice = device;
        }
    }
}
