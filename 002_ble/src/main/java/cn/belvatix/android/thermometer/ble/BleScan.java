/*
 * Finds the nearest matching thermometer by running a BLE scan in four-second windows and keeping
 * the strongest-signal device that passes the name test in handlerResult. doScan resets the best
 * match, posts the timeout check on scanHandler and starts the scan through threadHandler. It uses
 * ScanCallback on Lollipop and later and LeScanCallback before that, and both feed handlerResult
 * while isScanning is true. The timeout check reports SCAN_SUC with the device, schedules another
 * window while scanning continues with no match, or reports SCAN_FAIL once scanning has stopped.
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

/**
 * 蓝牙扫描实现类
 */
public class BleScan {
    private BluetoothAdapter bluetoothAdapter;
    private BleCallback scanCallback;
    private boolean isScanning; //是否正在扫描
    private ScanCallback bleScanCallback;
    /**
     * 4 * 1000 = 4000 ms, so each check runs four seconds after the previous one and the log shows
     * 4 seconds.
     */
    private static final int SCAN_TIMEOUT = 4 * 1000; //扫描超时时间 （毫秒）
    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, so the
     * timeout check and the callbacks it fires run on that thread.
     */
    private final Handler scanHandler = new Handler();
    /**
     * Starting and stopping the platform scan are posted through this pooled handler instead of
     * being called directly.
     */
    private final LollypopHandler threadHandler;
    /**
     * The strongest RSSI seen so far; it starts at -999 so any real reading (RSSI values are
     * negative dBm, typically -30 to -100) replaces it.
     */
    private int strongestRSSI; //搜索到的最强信号
    /**
     * Null means no device has passed the filter yet, and the timeout check treats null as no
     * result.
     */
    private BluetoothDevice nearestDevice; //搜索到的体温枪（bongmi）

    public BleScan(BluetoothAdapter bluetoothAdapter) {
        this.bluetoothAdapter = bluetoothAdapter;
        this.threadHandler = LollypopThreadPool.getInstance().get("BLE_SCAN");

        //定制扫描回调
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only created on API 21 and later, so bleScanCallback stays null on older devices,
            // which use leScanCallback instead.
            bleScanCallback = new ScanCallback() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    handlerResult(result.getDevice(), result.getRssi());
                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    // Batch results are only logged and never reach handlerResult, so they cannot
                    // change the chosen device.
                    for (ScanResult sr : results) {
                        Logger.i("ScanResult - Results : " + sr.toString());
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    Logger.e("Scan Failed", "Error Code: " + errorCode);
                    // No scan runs, so the next timeout check reports SCAN_FAIL.
                    isScanning = false;
                }
            };
        }
    }

    /**
     * 扫描4秒种，取RSSI值最高 且 蓝牙名称中含有bongmi的设备返回
     */
    public void doScan(BleCallback scanCallback) {
        // The callback is stored before the busy check, so a second call during a scan starts
        // nothing new, but the pending check reports to the latest callback.
        this.scanCallback = scanCallback;
        Logger.i("begin scan ble ...");
        if (isScanning) {
            Logger.w("it is scanning, directly return");
            return;
        }

        isScanning = true; //蓝牙正在被扫描
        strongestRSSI = -999; //默认最低信号值
        nearestDevice = null; //默认为空

        //超时4秒后检查扫描结果
        // A check still pending from a stopped scan is dropped, so only one runs per scan.
        scanHandler.removeCallbacks(scanRunnable);
        // The first check fires 4000 ms from now and reschedules itself as needed.
        scanHandler.postDelayed(scanRunnable, SCAN_TIMEOUT);
        threadHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.i("SDK_INT = " + Build.VERSION.SDK_INT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The filter list is empty, so every advertiser reaches the callback and all
                    // filtering happens in handlerResult.
                    ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                    List<ScanFilter> filters = new ArrayList<ScanFilter>();
                    // The LE scanner is null when Bluetooth is off; no scan starts and the timeout
                    // check reports SCAN_FAIL.
                    if (bluetoothAdapter.getBluetoothLeScanner() == null) {
                        isScanning = false;
                        return;
                    }
                    bluetoothAdapter.getBluetoothLeScanner().startScan(filters,settings, bleScanCallback);
                } else {
                    // The boolean from the legacy start is only logged and does not change
                    // isScanning.
                    boolean isStart = bluetoothAdapter.startLeScan(leScanCallback);
                    Logger.i("ble startScan ： " + isStart);
                }
            }
        });
    }

    /**
     * 扫描 4s 超时后执行的动作
     */
    private final Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.i("ble scan timeout after " + SCAN_TIMEOUT / 1000 + " seconds");
            // A found device wins even if scanning already stopped. For example, a match at 2 s is
            // reported at 4 s. With no match and the scan still running, the check runs again 4 s
            // later, so scanning continues window by window. stopScan runs before the callback so
            // that later results are ignored.
            if (nearestDevice != null) {
                Logger.i("find device address : " + nearestDevice.getAddress());
                stopScan();
                scanCallback.callback(BleCallback.BleStatus.SCAN_SUC, nearestDevice);
            } else if (isScanning) {
                //继续扫描
                scanHandler.postDelayed(this, SCAN_TIMEOUT);
            } else {
                Logger.i("scan failed");
                scanHandler.removeCallbacks(this);
                scanCallback.callback(BleCallback.BleStatus.SCAN_FAIL, null);
            }
        }
    };

    /**
     * The flag is cleared at once, so handlerResult drops results even before the posted platform
     * stop runs. The pending timeout check is not cancelled, so it still reports SCAN_SUC or
     * SCAN_FAIL.
     */
    public void stopScan() {
        if (isScanning) {
            Logger.i("ble stop scan");
            isScanning = false; //标识停止扫描
            threadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (bluetoothAdapter == null || bluetoothAdapter.getBluetoothLeScanner() == null) {
                            return;
                        }
                        bluetoothAdapter.getBluetoothLeScanner().stopScan(bleScanCallback);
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

    /**
     * A device is kept only if it is LE, has a non-empty name containing the marker in upper case,
     * and has a strictly higher RSSI. Readings of -70 then -60 select the -60 device, and a later
     * -60 leaves the earlier one in place.
     */
    private void handlerResult(BluetoothDevice device, int rssi) {
        if (!isScanning) {//如果没有在扫描状态下则不处理
            return;
        }
        Logger.i("ble find devices : " + device.getName() + ", " + device.getAddress() + ", " + device.getType() + ", " + rssi);
        //信号最强且有bongmi的device
        if (BluetoothDevice.DEVICE_TYPE_LE == device.getType() && !TextUtils.isEmpty(device.getName()) && device.getName().toUpperCase().contains("BONGMI") && rssi > strongestRSSI) {
            strongestRSSI = rssi;
            nearestDevice = device;
        }
    }
}
