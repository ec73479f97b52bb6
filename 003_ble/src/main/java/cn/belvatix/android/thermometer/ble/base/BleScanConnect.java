/*
 * Scans for one known device address and reports each sighting as SCAN_ADDRESS_SUC, or
 * SCAN_ADDRESS_FAIL when no sighting arrives within a timeout. The timeout is kept in
 * SharedPreferences, starts at 10 s and grows toward the delay real sightings take, up to 20 s.
 * doScan arms scanRunnable and starts the platform scan on the BLE_SCAN worker, and handlerResult
 * re-arms the timeout after each sighting. isScanning is static, so all instances share one flag.
 */
package cn.belvatix.android.thermometer.ble.base;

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

import cn.belvatix.android.thermometer.ble.BleCallback;
import cn.belvatix.android.thermometer.ble.utils.ScanInfoUtils;

import com.basic.thread.LollypopHandler;
import com.basic.thread.LollypopThreadPool;
import com.basic.util.ClsUtil;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 *
 *  Ble连接设备
 *
 */
@Deprecated
class BleScanConnect {

    private final Handler  scanHandler = new Handler();
    private final LollypopHandler threadHandler;
    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;

    private static final String BLE_SCAN_CONNECT_TIMEOUT = "BLE_SCAN_CONNECT_TIMEOUT";
    private static final int SCAN_TIMEOUT = 10000;
    private static boolean isScanning = false;

    private byte[] scanRecord = null;
    private int deviceCount = 0;
    private String address;

    private BleCallback scanCallback;

    private ScanCallback bleScanCallback;

    /**
     * Start of the current scan in ms; at 0, no scan has started and handlerResult skips the
     * timing step.
     */
    private long currentTime;

    BleScanConnect(Context context, BluetoothAdapter mBluetoothAdapter) {
        this.mContext = context;
        this.mBluetoothAdapter = mBluetoothAdapter;

        threadHandler = LollypopThreadPool.getInstance().get("BLE_SCAN");
    }

    void setTimeout() {
        scanHandler.postDelayed(scanRunnable, getTimeout(mContext));
    }

    void doScan(BleCallback scanCallback, String address) {
        this.scanCallback = scanCallback;
        this.address = address;

        // Armed before the checks, so an early return still queues a timeout. scanRunnable reports
        // only while isScanning is true, so a disabled adapter yields no callback unless another
        // scan runs.
        setTimeout();

        if (isScanning) {
            Logger.w("ble scan connect is scanning, directly return");
            return;
        }

        if(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            return;
        }

        Logger.i("ble scan connect begin scan " + this.address);
        isScanning = true;
        deviceCount = 0;
        currentTime = System.currentTimeMillis();

        threadHandler.post(new Runnable() {
            @Override
            public void run() {
                /**
                 * 此处要考虑手机系统版本
                 * 5.0的API有变化
                 */
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    ScanFilter scanFilter = new ScanFilter.Builder().setDeviceAddress(BleScanConnect.this.address).build();
                    // 暂时不加filter
                    ArrayList<ScanFilter> filters = new ArrayList<>();

                    // A new callback for each scan; the stop runnable reads this field, so it
                    // stops the latest scan.
                    bleScanCallback = new ScanCallback() {
                        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            BluetoothDevice device = result.getDevice();
                            byte[] scanRecord = result.getScanRecord() != null ? result.getScanRecord().getBytes() : null;
                            handlerResult(device, scanRecord);
                        }

                        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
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

                    /**
                     * 扫描模式 SCAN_MODE_LOW_LATENCY(2)：以最高占空比扫描
                     */
                    ScanSettings settings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .build();
                    mBluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, bleScanCallback);
                } else {
                    boolean isStart = mBluetoothAdapter.startLeScan(leScanCallback);
                    Logger.i("ble scan connect  connect ： " + isStart);
                }
            }
        });
    }

    private final Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            // Reports failure but leaves the scan running with isScanning true, so a later
            // sighting can still report success; only stopScan stops it.
            if (isScanning) {
                Logger.i("ble scan connect scan fail timeout after " + getTimeout(mContext) + ", deviceCount = " + deviceCount);
                scanHandler.removeCallbacks(scanRunnable);
                scanCallback.callback(BleCallback.BleStatus.SCAN_ADDRESS_FAIL, deviceCount);
            }
        }
    };

    void stopScan() {
        if (!isScanning) {
            return;
        }

        Logger.i("ble scan connect stopScan");
        // The timeout is removed before the flag clears, so no failure is reported after a stop.
        scanHandler.removeCallbacks(scanRunnable);
        isScanning = false;
        threadHandler.post(runnable);
    }

    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mBluetoothAdapter == null || mBluetoothAdapter.getBluetoothLeScanner() == null || bleScanCallback == null) {
                    return;
                }
                try {
                    mBluetoothAdapter.getBluetoothLeScanner().stopScan(bleScanCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                mBluetoothAdapter.stopLeScan(leScanCallback);
            }
        }
    };

    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            handlerResult(device, scanRecord);
        }
    };

    private void handlerResult(BluetoothDevice device, byte[] scanRecord) {
        if (!isScanning) {
            return;
        }

        deviceCount++;

        // Results from other devices are counted before this exact, case-sensitive address check.
        if(TextUtils.isEmpty(address) || !address.equals(device.getAddress())) {
            return;
        }

        this.scanRecord = scanRecord;
        ScanInfoUtils.setVersionFlag(mContext, scanRecord);

        Logger.d("ble scan connect find devices : " + (scanRecord == null ? "" : ClsUtil.Bytes2HexString(scanRecord)));

        // If the time since doScan exceeds the stored timeout and is at most 20000 ms, it becomes
        // the new timeout. With 10000 stored, a sighting at 13500 ms stores 13500, while one at
        // 8000 or 25000 changes nothing. currentTime is not reset, so later sightings measure from
        // the scan start.
        if(currentTime > 0){
            int value = (int) (System.currentTimeMillis() - currentTime);
            if(value > getTimeout(mContext) && value <= 20000){
                setTimeout(mContext, value);
            }
        }

        // 找到了address直接回调
        scanCallback.callback(BleCallback.BleStatus.SCAN_ADDRESS_SUC, device);

        // Each further advertisement reports success again, and the timeout restarts from now, so
        // failure means no sighting within one timeout of the last.
        scanHandler.removeCallbacks(scanRunnable);
        setTimeout();
    }

    byte[] getScanRecord() {
        return scanRecord;
    }

    boolean isScanning() {return isScanning;}

    private void setTimeout(Context context, int millis) {

        SharedPreferences sp = context.getSharedPreferences(BLE_SCAN_CONNECT_TIMEOUT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(BLE_SCAN_CONNECT_TIMEOUT, millis);
        editor.apply();
    }

    /**
     * Falls back to SCAN_TIMEOUT, 10000 ms, when nothing is stored; the file name and the key are
     * the same string.
     */
    private int getTimeout(Context context) {

        SharedPreferences sp = context.getSharedPreferences(BLE_SCAN_CONNECT_TIMEOUT, Context.MODE_PRIVATE);
        return sp.getInt(BLE_SCAN_CONNECT_TIMEOUT, SCAN_TIMEOUT);
    }
}
