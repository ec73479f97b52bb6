/*
 * Bound Android service that scans for a device, connects to it through one BleAutoConnect, and
 * turns connection and data events into BleStatus notifications for registered BleCallbacks. A
 * scan hit calls connect. On CONNECTED the changeConnectState listener marks the link up and
 * starts bleActionManager on the gatt, and DIS_CONNECT ends it. GATT data goes through response:
 * OTA acknowledgements first, then temperature and sample notifications, otherwise the current
 * request of bleActionManager, whose analysis decides redo or next. setTimeout and clearTimeout
 * arm and cancel a delayed sleep command and the delayed reconnect.
 */
package cn.belvatix.android.thermometer.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.belvatix.android.thermometer.ble.BleAutoConnect.ConnectState;
import cn.belvatix.android.thermometer.ble.BleCallback.BleStatus;
import cn.belvatix.android.thermometer.ble.action.BleActionManager;
import cn.belvatix.android.thermometer.ble.action.request.ReadDeviceTimeRequest;
import cn.belvatix.android.thermometer.ble.action.response.BleResponse;
import cn.belvatix.android.thermometer.ble.action.response.BleResponseType;
import cn.belvatix.android.thermometer.ble.exceptions.BleException;
import cn.belvatix.android.thermometer.ble.model.AlarmTimeModel;
import cn.belvatix.android.thermometer.ble.model.Temperature;
import cn.belvatix.android.thermometer.ble.ota.OtaManager;
import cn.belvatix.android.thermometer.ble.utils.BatteryServiceUtil;
import cn.belvatix.android.thermometer.ble.utils.DeviceInformationServiceUtil;
import cn.belvatix.android.thermometer.ble.utils.HealthThermometerServiceUtil;

import com.basic.util.Callback;
import com.basic.util.ClsUtil;
import com.basic.util.TimeUtil;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * 处理BLE设备 自动连接/断开/重连
 */
public class BleAutoConnectService extends Service {
    /**
     * One connector is reused for every device this service connects to.
     */
    private final BleAutoConnect bleAutoConnect = new BleAutoConnect();
    /**
     * Kept apart from mainThreadHandler so clearTimeout can cancel the sleep timeout without
     * touching delivery of callbacks.
     */
    private final Handler connectTimeoutHandler = new Handler();
    private BleScan bleScan;
    /**
     * Recorded on each connect call, even when the address is rejected; cleared by destroy. Used
     * as the CONNECTED payload and by clearTimeout to decide whether to reconnect.
     */
    private String deviceAddress;
    /**
     * True only between a CONNECTED report and the next DIS_CONNECT or destroy; while true,
     * connect does nothing.
     */
    private boolean isConnected;
    private BluetoothAdapter bluetoothAdapter;
    private BleActionManager bleActionManager;
    /**
     * Passed to bleActionManager.start on each new connection; the constructor sets it to true.
     */
    private boolean originalTemperatureSwitcher;
    private final OtaManager otaManager = new OtaManager();
    private final Handler mainThreadHandler = new Handler();
    private final Object bleCallbackLock = new Object();
    /**
     * Guarded by bleCallbackLock for register, unregister and delivery.
     */
    private final List<BleCallback> bleCallbackList = new ArrayList<>();

    /**
     * Lets in-process clients cast the binder and call the service directly.
     */
    public class LocalBinder extends Binder {
        public BleAutoConnectService getService() {
            return BleAutoConnectService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public BleAutoConnectService() {
        originalTemperatureSwitcher = true;
    }

    /**
     * If the manager or adapter is missing, it returns early, leaving bleScan and bleActionManager
     * null; startScan then returns false, stopScan does nothing and destroy returns at once.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // ble
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            Logger.i("Unable to initialize BluetoothManager.");
            return;
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Logger.i("Unable to obtain a BluetoothAdapter.");
            return;
        }

        // The action manager gets the same response listener, so its refreshView reports reach
        // doBleCallback.
        bleActionManager = new BleActionManager(this, response);
        bleScan = new BleScan(bluetoothAdapter);
    }

    /**
     * 开始扫描设备
     *
     * @return
     */
    public boolean startScan() {
        if (bleScan == null) {
            return false;
        }
        // Each SCAN_SUC device is handed to connect, and other statuses are ignored; once
        // connected, connect returns early, so later hits are dropped.
        bleScan.doScan(new BleCallback() {
            @Override
            public void callback(BleStatus state, Object object) {
                switch (state) {
                    case SCAN_SUC:
                        BluetoothDevice device = (BluetoothDevice) object;
                        try {
                            connect(device.getAddress());
                        } catch (BleException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        });
        return true;
    }

    /**
     * 停止扫描设备
     */
    public void stopScan() {
        if (bleScan == null) {
            return;
        }
        bleScan.stopScan();
    }

    /**
     * 连接蓝牙设备
     *
     * @param address 需要连接设备的mac地址
     * @throws BleException e
     */
    public void connect(String address) throws BleException {
        // An empty or null address throws before any state changes.
        if (TextUtils.isEmpty(address)) {
            throw new BleException("bluetooth address is null");
        }
        //如果蓝牙连接上了，不处理
        if (isConnected) {
            return;
        }

        // False means a malformed address or a disabled adapter; true also covers an attempt that
        // is already pending.
        boolean checkAddress = bleAutoConnect.connect(BleAutoConnectService.this, bluetoothAdapter, address, changeConnectState, response);

        //地址无效或蓝牙未开启时，通知未连接
        if (!checkAddress) {
            doBleCallback(BleStatus.DISCONNECTED, null);
        }

        deviceAddress = address;
    }


    /**
     * 当前服务销毁时
     */
    public void destroy() {
        // Returns early when onCreate failed, because bleActionManager is then null.
        Logger.i("ble connect destroyed");

        if (bleActionManager == null) {
            return;
        }

        //停止扫描设备，清空各种设备变量
        stopScan();
        isConnected = false;
        deviceAddress = null;

        //清除发送或者读取队列
        bleActionManager.end();
        // Unregisters the adapter receiver and clears the device, so pending retries in the
        // connector stop.
        bleAutoConnect.destroy();

        // Stored firmware, battery, serial and hardware values are reset so the next device starts
        // blank.
        DeviceInformationServiceUtil.setFirmwareVersion(this, "");
        BatteryServiceUtil.setBatteryLevel(this, 0);
        DeviceInformationServiceUtil.setSN(this, "");
        DeviceInformationServiceUtil.setHardwareVersion(this, "");
    }

    /**
     * 重连服务
     */
    public void reconnect() {
        // Does not reconnect at once: after 2 s it reconnects only if the system reports no GATT
        // connection.
        bleAutoConnect.delayReconnect();
    }

    /**
     * ble服务连接状态变化
     */
    private BleAutoConnect.IChangeConnectState changeConnectState = new BleAutoConnect.IChangeConnectState() {
        @Override
        public void change(ConnectState connectState) {
            switch (connectState) {
                case CONNECTED:
                    Logger.i("ble connect successfully and handle services");

                    isConnected = true;
                    // The CONNECTED payload is the address passed to the last connect call.
                    doBleCallback(BleStatus.CONNECTED, deviceAddress);

                    //生成请求，放入队列
                    bleActionManager.start(bleAutoConnect.getBluetoothGatt(), originalTemperatureSwitcher, new Callback() {
                        @Override
                        public void doCallback(Boolean result, final Object obj) {
                            otaManager.initCharacteristic((BluetoothGattService) obj);
                        }
                    });
                    break;
                case DIS_CONNECT:
                    // The log line appears only on a real transition, but DISCONNECTED is reported
                    // and the queue ended on every report, including repeated failed attempts.
                    if (isConnected) {
                        Logger.i("ble disconnect");
                    }
                    isConnected = false;
                    doBleCallback(BleStatus.DISCONNECTED, null);
                    bleActionManager.end();
                    break;
            }
        }
    };

    /**
     * 监听蓝牙返回数据
     */
    private final BleAutoConnect.IResponse response = new BleAutoConnect.IResponse() {
        @Override
        public void receiveDataFromDevice(String action, BleResponse response) {
            String uuid = null;
            byte[] data = new byte[0];

            // OTA gets the first look at characteristic writes and at reads and notifications;
            // when ackWrite or ackRead returns true the event is consumed here.
            if (response.getType().equals(BleResponseType.CHARACTERISTIC)) {
                //处理OTA相关
                if (action.equals("cn.belvatix.android.thermometer.ble.ACTION_GATT_WRITE")) {
                    if (otaManager.ackWrite(response.getCharacteristic(), response.getStatus())) {
                        return;
                    }
                } else if (action.equals("cn.belvatix.android.thermometer.ble.ACTION_DATA_AVAILABLE")) {
                    if (otaManager.ackRead(response.getCharacteristic(), response.getStatus())) {
                        return;
                    }
                }

                data = response.getCharacteristic().getValue();
                uuid = response.getCharacteristic().getUuid().toString();
            } else if (response.getType().equals(BleResponseType.DESCRIPTOR)) {
                data = response.getDescriptor().getValue();
                uuid = response.getDescriptor().getCharacteristic().getUuid().toString();
            }

            // Only the write and data-available actions reach handleReceiveData.
            if (action.equals("cn.belvatix.android.thermometer.ble.ACTION_GATT_WRITE") || action.equals("cn.belvatix.android.thermometer.ble.ACTION_DATA_AVAILABLE")) {
                handleReceiveData(action, uuid, data);
            }
        }

        @Override
        public void refreshView(BleStatus bleState) {
            // OPERATE_FAIL schedules the delayed reconnect check; the status is still passed to
            // callbacks in every case.
            if (bleState.equals(BleStatus.OPERATE_FAIL)) {
                reconnect();
            }
            doBleCallback(bleState, null);
        }
    };

    /**
     * 服务销毁时
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        destroy();
    }

    /**
     * 接收ble返回数据
     */
    private void handleReceiveData(String action, String uuidStr, byte[] data) {
        UUID uuid = UUID.fromString(uuidStr);

        //数据监听
        if (action.equals("cn.belvatix.android.thermometer.ble.ACTION_DATA_AVAILABLE")) {
            // Temperature and sample notifications are consumed here and never reach the request
            // queue.
            if (Constants.UUID_TEMPERATE_MEASUREMENT.equals(uuid)) {
                receiveTemperature(data);
                return;
            } else if (Constants.UUID_SAMPLE_DATA.equals(uuid)) {
                receiveSampleData(data);
                return;
            }
        }

        //获取当前的请求
        if (bleActionManager.getCurBleRequest() == null) {
            return;
        }

        //对请求返回的数据进行解析，如果解析错误，则重做，否则，做下一个请求
        boolean analyze = bleActionManager.getCurBleRequest().analyzeData(this, data);
        doBleCallback(bleActionManager.getCurBleRequest().getCurrentBleStatus(), bleActionManager.getCurBleRequest().getObject());

        // A failed parse repeats the current request; a successful one moves to the next.
        if (!analyze) {
            bleActionManager.reDoAction();
            return;
        }

        bleActionManager.doNextAction();
    }

    /**
     * 解析体温数据
     */
    private void receiveTemperature(byte[] data) {
        int temperature = HealthThermometerServiceUtil.getValue(data);
        int calculateFlag = HealthThermometerServiceUtil.getCalculateFlag(data);
        int measureTimestamp = HealthThermometerServiceUtil.getTimestamp(data);

        // The upper bound is now plus one day, in the units of TimeUtil.getTimestamp. A value
        // outside the range is shifted by the static deviceTimeOffset; for example, with an offset
        // of 100, a raw 50 below TIME_LOWER_LIMIT becomes 150.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        int currentTime = TimeUtil.getTimestamp(calendar.getTime().getTime());
        if (measureTimestamp < Constants.TIME_LOWER_LIMIT || measureTimestamp > currentTime) {     //小于2015年元旦，或者大于当前时间，认为是设备时间
            measureTimestamp += ReadDeviceTimeRequest.deviceTimeOffset;
        }

        Logger.i(String.format("receive data: %s, temperature: %d, " + "time: %s", ClsUtil.Bytes2HexString(data), temperature, TimeUtil.getTimeInMillisShow(TimeUtil.getTimeInMillis(measureTimestamp))));

        Temperature temp = new Temperature();
        temp.setCalculateFlag(calculateFlag);
        temp.setTemperatureInt(temperature);
        temp.setMeasureTimestamp(measureTimestamp);
        doBleCallback(BleStatus.MEASURE_GET, temp);
    }

    /**
     * 解析采样数据
     */
    private void receiveSampleData(byte[] data) {
        // Sample bytes are passed on unparsed.
        doBleCallback(BleStatus.MEASURE_SAMPLE_GET, data);
    }

    /**
     * ble服务是否是连接上的
     */
    public boolean isConnected() {
        return isConnected;
    }

    /**
     * ble服务 连接超时处理类，超过时间，没有断开，判断没有发生重连，发送进入硬件休眠
     */
    public void setTimeout() {
        // Arms the sleep timeout and cancels any pending delayed reconnect, so no retry fires
        // while the timeout runs.
        connectTimeoutHandler.postDelayed(connectTimeoutRunnable, Constants.CONNECT_TIMEOUT);
        bleAutoConnect.removeReconnect();
    }

    /**
     * ble服务 连接超时|重连 处理类，超过时间，没有断开，判断没有发生重连，发送进入硬件休眠
     */
    public void clearTimeout() {
        // Re-arms the delayed reconnect only when a device address is known and the link is down.
        if (!isConnected() && !TextUtils.isEmpty(deviceAddress)) {
            bleAutoConnect.delayReconnect();
        }

        connectTimeoutHandler.removeCallbacks(connectTimeoutRunnable);
    }

    /**
     * Does nothing during an OTA transfer or when disconnected, and does not reschedule itself.
     */
    private final Runnable connectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (otaManager.isTransferring()) {
                return;
            }
            if (isConnected()) {
                Logger.i("ble make device go into sleep model");
                makeDeviceSleep();
            }
        }
    };

    public void setOriginalTemperatureSwitcher(boolean originalTemperatureSwitcher) {
        this.originalTemperatureSwitcher = originalTemperatureSwitcher;
    }

    public void registerBleCallback(BleCallback bleCallback) {
        synchronized (bleCallbackLock) {
            // Duplicates are allowed; a callback added twice is called twice.
            bleCallbackList.add(bleCallback);
        }
    }

    public void unregisterBleCallback(BleCallback bleCallback) {
        synchronized (bleCallbackLock) {
            for (BleCallback callback : bleCallbackList) {
                // Matches by hashCode and removes only the first match; BleCallback as shown does
                // not override hashCode, so this is the identity hash unless a subclass overrides
                // it.
                if (callback.hashCode() == bleCallback.hashCode()) {
                    bleCallbackList.remove(callback);
                    break;
                }
            }
        }
    }

    private void doBleCallback(final BleStatus bleState, final Object object) {
        // Posting runs callbacks on the handler thread in post order, even for events raised on a
        // GATT callback thread.
        if (bleState == null) {
            return;
        }
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (bleCallbackLock) {
                    // A copy, so a callback may register or unregister while it is called.
                    for (BleCallback bleCallback : new ArrayList<>(bleCallbackList)) {
                        bleCallback.callback(bleState, object);
                    }
                }
            }
        });
    }

    public void startOta(String version) {
        // OTA uses the current gatt and forwards its progress through the same callback delivery.
        otaManager.start(this, version, bleAutoConnect.getBluetoothGatt(), new BleCallback() {
            @Override
            public void callback(BleStatus state, Object object) {
                doBleCallback(state, object);
            }
        });
    }

    /**
     * 让设备进入睡眠模式
     */
    public void makeDeviceSleep() {
        // This and the commands below go through bleActionManager; their replies return through
        // handleReceiveData as the current request.
        bleActionManager.makeDeviceSleep();
    }

    /**
     * 获取电池电量
     */
    public void getBatteryLevel() {
        bleActionManager.getBatteryLevel();
    }

    /**
     * 触发蜂鸣器
     */
    public void triggerBeep() {
        bleActionManager.triggerBeep();
    }

    /**
     * 进入DEBUG
     */
    public void enterDebug() {
        bleActionManager.enterDebug();
    }

    /**
     * 退出DEBUG
     */
    public void quitDebug() {
        bleActionManager.quitDebug();
    }

    /**
     * 升级OTA
     */
    public void doOta() {
        bleActionManager.doOta();
    }

    /**
     * 开始测量
     */
    public void startMeasure(boolean isSwitchOriginalTemperature) {
        bleActionManager.startMeasure(isSwitchOriginalTemperature);
    }

    /**
     * 设置闹钟
     */
    public void setAlarm(AlarmTimeModel alarmTimeModel) {
        bleActionManager.setAlarm(alarmTimeModel);
    }
}
