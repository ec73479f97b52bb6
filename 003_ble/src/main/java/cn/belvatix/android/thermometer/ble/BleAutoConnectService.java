/*
 * Keeps a Bluetooth LE link to a thermometer as a bound service. scanToConnect scans for a
 * remembered address, BleConnection connects, and on CONNECTED the GATT is handed to
 * BleActionManager, which runs a series of device requests. Incoming characteristic and descriptor
 * data flows through response into handleReceiveData, which sends measurements to
 * receiveTemperature or receiveSampleData and request replies to the current request, which is
 * then retried or followed by the next one. Every result reaches the registered BleCallbacks
 * through doBleCallback, posted to the service's Handler. Disconnects and the Bluetooth-on
 * broadcast restart the scan while an address is remembered.
 */
package cn.belvatix.android.thermometer.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.belvatix.android.thermometer.ble.action.BleActionImpl;
import cn.belvatix.android.thermometer.ble.action.BleActionManager;
import cn.belvatix.android.thermometer.ble.action.IBleAction;
import cn.belvatix.android.thermometer.ble.action.request.ReadDeviceTimeRequest;
import cn.belvatix.android.thermometer.ble.action.response.BleResponse;
import cn.belvatix.android.thermometer.ble.action.response.BleResponseType;
import cn.belvatix.android.thermometer.ble.model.AlarmTimeModel;
import cn.belvatix.android.thermometer.ble.model.Temperature;
import cn.belvatix.android.thermometer.ble.ota.OtaManager;
import cn.belvatix.android.thermometer.ble.utils.DeviceInformationServiceUtil;
import cn.belvatix.android.thermometer.ble.utils.HealthThermometerServiceUtil;
import cn.belvatix.android.thermometer.ble.utils.ScanInfoUtils;

import com.basic.util.Callback;
import com.basic.util.ClsUtil;
import com.basic.util.TimeUtil;
import com.orhanobut.logger.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class BleAutoConnectService extends Service {
    /**
     * Set by every scanToConnect call; when false, scanCallback checks the scan record with
     * ScanInfoUtils.doNotConnect and may skip connecting. The receiver and DIS_CONNECT pass it
     * back into scanToConnect.
     */
    private boolean needConnection;
    /**
     * Passed to bleActionManager.start on each CONNECTED, so a change made through the setter
     * takes effect at the next connection.
     */
    private boolean originalTemperatureSwitcher = true;
    private final OtaManager otaManager = new OtaManager();
    /**
     * Becomes true only on CONNECTED with a non-null GATT and false in disConnected; while true,
     * scanToConnect returns early.
     */
    private boolean isConnected;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Built lazily by the first scanToPair and reused afterwards, so a deviceName given to a later
     * call is ignored.
     */
    private BleScan bleScan;
    private final Handler mainThreadHandler = new Handler();
    private final Object bleCallbackLock = new Object();
    private final List<BleCallback> bleCallbackList = new ArrayList<>();
    /**
     * The target of automatic reconnects; destroy clears it, which stops them.
     */
    private String deviceAddress;
    private final IBinder binder = new LocalBinder();
    // firmware versions that are no longer supported
    private List<String> abandonVersions = new ArrayList<>();
    private final BleConnection bleConnection = new BleConnection();
    private BleScanConnect bleScanConnect;
    private BleActionManager bleActionManager;

    /**
     * Lets clients in the same process reach the service instance directly after binding.
     */
    public class LocalBinder extends Binder{
        public BleAutoConnectService getService(){
            return BleAutoConnectService.this;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // If the manager or adapter is missing, onCreate returns early and bleActionManager,
        // bleScanConnect and the receiver stay unset; most public methods then throw, while
        // destroy returns early and onDestroy leaves the receiver alone.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            Logger.i("Unable to initialize BluetoothManager.");
            return;
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Logger.i("Unable to obtain a BluetoothAdapter.");
            return;
        }
        // The manager and the connection share the same response object, so all device data enters
        // through one path.
        bleActionManager = new BleActionManager(this, response, createBleAction());
        bleScanConnect = new BleScanConnect(this, bluetoothAdapter);
        bleConnection.init(this, bluetoothAdapter, changeConnectState, response);
        // Registered last; onDestroy unregisters it only when bleActionManager shows that
        // onCreate got this far.
        registerReceiver(blueStateBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroy();
        if (bleActionManager != null) {
            unregisterReceiver(blueStateBroadcastReceiver);
        }
    }

    /**
     * STATE_OFF goes through the normal disconnect path; there isEnabled is false, so no rescan
     * starts until STATE_ON arrives.
     */
    private final BroadcastReceiver blueStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            switch (blueState) {
                case BluetoothAdapter.STATE_OFF:
                    Logger.i("ble blueState: STATE_OFF");
                    changeConnectState.change(BleConnection.ConnectState.DIS_CONNECT);
                    break;
                case BluetoothAdapter.STATE_ON:
                    Logger.i("ble blueState: STATE_ON");
                    if (bleScanConnect.isScanning() || needConnection) {
                        // Stops the running scan first; otherwise scanToConnect would see
                        // isScanning and return without restarting.
                        bleScanConnect.stopScan();
                        scanToConnect(deviceAddress, needConnection);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Creates the device action set; subclasses may supply their own.
     * @return device actions
     */
    protected IBleAction createBleAction(){
        return new BleActionImpl();
    }

    /**
     * Scans for a device to pair with.
     * @param deviceName device name
     * @return whether scanning started
     */
    public boolean scanToPair(String deviceName) {
        if(null == bluetoothAdapter) {
            Logger.i("BluetoothAdapter is null");
            return false;
        }
        if (null == bleScan) {
            bleScan = new BleScan(bluetoothAdapter, deviceName);
        }
        bleScan.doScan(new BleCallback() {
            @Override
            public void callback(BleStatus state, Object object) {
                switch (state) {
                    case SCAN_SUC:
                        BluetoothDevice device = (BluetoothDevice) object;
                        // Listeners receive the found device's address string, not the
                        // BluetoothDevice itself.
                        doBleCallback(BleStatus.SCAN_SUC, device.getAddress());
                        break;
                    case SCAN_FAIL:
                        doBleCallback(BleStatus.SCAN_FAIL, null);
                        break;
                }
            }
        });
        // True once the scan is requested; scan failures arrive later as SCAN_FAIL.
        return true;
    }

    /**
     * Scans for the device and then connects to it.
     * @param address device address
     * @param needConnect whether the device must be connected
     */
    public void scanToConnect(final String address, boolean needConnect) {
        // Stored before validation, so even a rejected call changes the flag used by later
        // reconnects.
        this.needConnection = needConnect;
        // A malformed or null address is rejected and deviceAddress keeps its previous value.
        if(!BluetoothAdapter.checkBluetoothAddress(address)) {
            Logger.e("ble scanToConnect with wrong address\uff1a" + address);
            return;
        }
        if(isConnected) {
            Logger.i("ble scanToConnect already connected");
            return;
        }
        if(bleScanConnect.isScanning()) {
            Logger.i("ble scanToConnect already is scanning");
            return;
        }
        // Set only after every check passes, so a scan already running keeps its original target.
        deviceAddress = address;
        doBleCallback(BleCallback.BleStatus.SCAN_ADDRESS, null);
        bleScanConnect.doScan(scanCallback, address);
    }

    private final BleCallback scanCallback = new BleCallback() {
        @Override
        public void callback(BleStatus state, Object object) {
            // Every scan state is forwarded to listeners before any connect decision.
            doBleCallback(state, null);
            if(TextUtils.isEmpty(deviceAddress)){
                Logger.i("ble deviceAddress is null but scanCallback : " + state);
                return;
            }
            Logger.d("ble scan to connect callback : " + state);
            // A failed address scan calls setTimeout instead of connecting.
            if(state == BleStatus.SCAN_ADDRESS_FAIL ) {
                bleScanConnect.setTimeout();
                return;
            }
            if(!needConnection) {
                boolean needCheck = ScanInfoUtils.doNotConnect(bleScanConnect.getScanRecord());
                Logger.d("ble doNotConnect : " + needCheck);
                if(needCheck) {
                    bleScanConnect.setTimeout();
                    return;
                }
            }
            // The scan is stopped before connecting so no more scan results arrive.
            bleScanConnect.stopScan();
            bleConnection.connect(deviceAddress);
        }
    };

    public void stopScan() {
        bleScanConnect.stopScan();
    }

    /**
     * Disconnects and releases resources.
     */
    public void destroy() {
        Logger.i("ble connect destroyed");
        // A null manager means onCreate returned early, and the other fields used below were never
        // set.
        if(bleActionManager == null) {
            return;
        }
        disConnected();
        // Cleared before forceDisconnect, so any DIS_CONNECT that follows finds no address and
        // does not rescan.
        deviceAddress = null;
        bleScanConnect.stopScan();
        bleConnection.forceDisconnect();
    }

    private BleConnection.IChangeConnectState changeConnectState = new BleConnection.IChangeConnectState() {
        @Override
        public void change(BleConnection.ConnectState connectState) {
            switch (connectState) {
                case CONNECTED:
                    // A CONNECTED report without a GATT is ignored and leaves isConnected false.
                    if (null == bleConnection.getBluetoothGatt()) {
                        return;
                    }
                    Logger.i("ble connect successfully and handle services");
                    isConnected = true;
                    doBleCallback(BleCallback.BleStatus.CONNECTED, deviceAddress);
                    // The callback receives a BluetoothGattService and hands it to the OTA manager
                    // for later firmware updates.
                    bleActionManager.start(bleConnection.getBluetoothGatt(), originalTemperatureSwitcher, new Callback() {
                        @Override
                        public void doCallback(Boolean result, Object object) {
                            otaManager.initCharacteristic((BluetoothGattService) object);
                        }
                    });
                    // Records the connect time; disConnected resets it to 0.
                    BelvatixBLE.getInstance().setConnectTime(TimeUtil.getTimestamp(System.currentTimeMillis()));
                    break;
                case DIS_CONNECT:
                    // DISCONNECTED is reported only for a link that was up, so a failed connect
                    // attempt does not report it.
                    if(BleAutoConnectService.this.isConnected) {
                        Logger.i("ble state disconnect");
                        doBleCallback(BleCallback.BleStatus.DISCONNECTED, null);
                    }
                    // Runs even when not connected, so the action manager is ended on every
                    // disconnect.
                    disConnected();
                    // reconnect automatically while bluetooth is on and a device is known
                    if(bluetoothAdapter.isEnabled() && !TextUtils.isEmpty(deviceAddress)) {
                        // Reuses the last needConnection, so a reconnect scan filters in the same
                        // way as the original one.
                        scanToConnect(deviceAddress, needConnection);
                    }
                    break;
                case CONNECTING:
                    doBleCallback(BleCallback.BleStatus.CONNECTING, null);
                    break;
            }
        }
    };

    /**
     * Resets connection state shared by destroy and the DIS_CONNECT path.
     */
    private void disConnected() {
        isConnected = false;
        bleActionManager.end();
        BelvatixBLE.getInstance().setConnectTime(0);
    }

    private final BleConnection.IResponse response = new BleConnection.IResponse() {
        @Override
        public void receiveDataFromDevice(String action, BleResponse bleResponse) {
            String uuid = null;
            // Defaults for types other than CHARACTERISTIC and DESCRIPTOR: uuid stays null and the
            // data is empty.
            byte[] responseBleData = new byte[0];
            if (bleResponse.getType().equals(BleResponseType.CHARACTERISTIC)) {
                // OTA acknowledgements are consumed by the OTA manager
                if(action.equals("cn.belvatix.android.thermometer.ble.ACTION_GATT_WRITE")) {
                    if(otaManager.ackWrite(bleResponse.getCharacteristic(), bleResponse.getStatus())) {
                        return;
                    }
                } else if(action.equals("cn.belvatix.android.thermometer.ble.ACTION_DATA_AVAILABLE")) {
                    if (otaManager.ackRead(bleResponse.getCharacteristic(), bleResponse.getStatus())) {
                        return;
                    }
                }
                // Reached only when the OTA manager did not claim the acknowledgement.
                responseBleData = bleResponse.getCharacteristic().getValue();
                uuid = bleResponse.getCharacteristic().getUuid().toString();
            } else if (bleResponse.getType().equals(BleResponseType.DESCRIPTOR)) {
                responseBleData = bleResponse.getDescriptor().getValue();
                // A descriptor's data is keyed by the UUID of its owning characteristic, so it is
                // routed like that characteristic's data.
                uuid = bleResponse.getDescriptor().getCharacteristic().getUuid().toString();
            }
            // Data from other actions is dropped after extraction.
            if(action.equals("cn.belvatix.android.thermometer.ble.ACTION_GATT_WRITE")
                    || action.equals("cn.belvatix.android.thermometer.ble.ACTION_DATA_AVAILABLE")) {
                handleReceiveData(action, uuid, responseBleData);
            }
        }

        @Override
        public void refreshView(BleCallback.BleStatus bleState) {
            // Status changes from the connection layer go straight to listeners.
            doBleCallback(bleState, null);
        }
    };

    /**
     * Measurement notifications are handled first, whatever request is pending; all other data is
     * treated as the reply to bleActionManager's current request.
     */
    private void handleReceiveData(String action, String uuid, byte[] bleData) {
        UUID characteristicUUID = UUID.fromString(uuid);
        // measurement data
        if(action.equals("cn.belvatix.android.thermometer.ble.ACTION_DATA_AVAILABLE")) {
            if (Constants.UUID_TEMPERATE_MEASUREMENT.equals(characteristicUUID)) {
                receiveTemperature(bleData);
                return;
            }
            if (Constants.UUID_SAMPLE_DATA.equals(characteristicUUID)) {
                receiveSampleData(bleData);
                return;
            }
        }
        // With no request pending, unsolicited data is ignored.
        if(bleActionManager.getCurBleRequest() == null) {
            return;
        }
        // parse the response of the current request and report its status
        boolean suc = bleActionManager.getCurBleRequest().analyzeData(this, bleData);
        // The request's status and result are reported even when parsing fails.
        doBleCallback(bleActionManager.getCurBleRequest().getCurrentBleStatus(), bleActionManager.getCurBleRequest().getObject());
        if(!suc) {
            // On a parse failure the same request is run again rather than moving on.
            bleActionManager.reDoAction();
            return;
        }
        // stop if the device firmware version is abandoned
        if(Constants.UUID_SOFTWARE_REVISION.equals(bleActionManager.getCurBleRequest().getCharacteristicUUID())) {
            String version = DeviceInformationServiceUtil.getFirmwareVersion(BleAutoConnectService.this);
            if(abandonVersions.contains(version)) {
                bleActionManager.end();
                doBleCallback(BleCallback.BleStatus.ABANDON_VERSION, version);
                return;
            }
        }
        // Advances to the next queued request only after a successful reply.
        bleActionManager.doNextAction();
    }

    /**
     * Handles a temperature measurement.
     * @param bleData bluetooth data containing the temperature
     */
    protected void receiveTemperature(byte[] bleData){
        // A device timestamp below TIME_LOWER_LIMIT or later than now gets
        // ReadDeviceTimeRequest.deviceTimeOffset added. For example, a raw 100 with an offset of
        // 900 is stored as 1000, while a plausible timestamp is kept as sent.
        int temperatureInt = HealthThermometerServiceUtil.getValue(bleData);
        int calculateAccuracy = HealthThermometerServiceUtil.getCalculateFlag(bleData);
        int originalSaveTime = HealthThermometerServiceUtil.getTimestamp(bleData);
        int finalSaveTime = originalSaveTime;
        int currentTime = TimeUtil.getTimestamp(System.currentTimeMillis());
        // an implausible device timestamp is corrected by the device time offset
        if(originalSaveTime < Constants.TIME_LOWER_LIMIT || originalSaveTime > currentTime) {
            finalSaveTime = originalSaveTime + ReadDeviceTimeRequest.deviceTimeOffset;
        }
        Logger.i("ble receive data:" + ClsUtil.Bytes2HexString(bleData) + ", temperature:" + temperatureInt +
                ", saveTime:" + TimeUtil.getTimeInMillisShow(TimeUtil.getTimeInMillis(finalSaveTime)) +
                ", originalTimestamp : " + originalSaveTime);
        Temperature temperature = new Temperature();
        // Any positive calculate flag counts as calculated; zero or negative does not.
        temperature.setCalculate(calculateAccuracy > 0);
        temperature.setTemperatureInt(temperatureInt);
        temperature.setMeasureTimestamp(finalSaveTime);
        doBleCallback(BleCallback.BleStatus.MEASURE_GET, temperature);
    }

    /**
     * Handles sample data.
     * @param sampleBleData sample data
     */
    private void receiveSampleData(byte[] sampleBleData) {
        doBleCallback(BleCallback.BleStatus.MEASURE_SAMPLE_GET, sampleBleData);
    }

    /**
     * @return connection state
     */
    public boolean isConnected() {
        return isConnected;
    }


    /**
     * Read only when a connection is set up; see the field.
     */
    public void setOriginalTemperatureSwitcher(boolean originalTemperatureSwitcher) {
        this.originalTemperatureSwitcher = originalTemperatureSwitcher;
    }

    /**
     * Registers a callback.
     * @param bleCallback callback
     */
    public void registerBleCallback(BleCallback bleCallback) {
        // Duplicates are not filtered, so registering twice delivers each status twice.
        synchronized (bleCallbackLock) {
            bleCallbackList.add(bleCallback);
        }
    }

    /**
     * Unregisters a callback.
     * @param bleCallback callback
     */
    public void unregisterBleCallback(BleCallback bleCallback) {
        // Matches by hashCode and removes only the first match.
        synchronized (bleCallbackLock) {
            Iterator iterator = bleCallbackList.iterator();
            while (iterator.hasNext()) {
                BleCallback callback = (BleCallback) iterator.next();
                if (callback.hashCode() == bleCallback.hashCode()) {
                    bleCallbackList.remove(callback);
                    break;
                }
            }
        }
    }

    /**
     * Invokes all registered callbacks on the main thread.
     * @param bleState status
     * @param object result
     */
    protected void doBleCallback(final BleCallback.BleStatus bleState, final Object object) {
        // A null status, which a request may return, produces no callback.
        if(bleState == null) {
            return;
        }
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (bleCallbackLock) {
                    // A copy, so a callback may register or unregister while it is called.
                    for(BleCallback bleCallback : new ArrayList<>(bleCallbackList)) {
                        bleCallback.callback(bleState, object);
                    }
                }
            }
        });
    }

    /**
     * Starts OTA.
     * @param ins input stream of the OTA firmware file
     */
    public void startOta(InputStream ins) {
        // Uses the current GATT; OTA progress reaches listeners through doBleCallback on the
        // service's Handler.
        otaManager.start(ins, bleConnection.getBluetoothGatt(), new BleCallback() {
            @Override
            public void callback(BleStatus state, Object object) {
                doBleCallback(state, object);
            }
        });
    }

    public void getBatteryLevel() {
        // Thin delegates to bleActionManager for actions on the connected device.
        bleActionManager.getBatteryLevel();
    }

    public void triggerBeep() {
        bleActionManager.triggerBeep();
    }

    public void enterDebug() {
        bleActionManager.enterDebug();
    }

    public void quitDebug() {
        bleActionManager.quitDebug();
    }

    public void doOta() {
        bleActionManager.doOta();
    }

    /**
     * Starts a measurement.
     * @param isSwitchOriginalTemperature whether to switch to original data
     */
    public void startMeasure(boolean isSwitchOriginalTemperature) {
        bleActionManager.startMeasure(isSwitchOriginalTemperature);
    }

    /**
     * Sets the alarm.
     *
     * @param alarmTimeModel alarm
     */
    public void setAlarm(AlarmTimeModel alarmTimeModel) {
        bleActionManager.setAlarm(alarmTimeModel);
    }

    /**
     * Sets the temperature unit.
     * @param isCentigrade whether the unit is celsius
     */
    public void setUnit(boolean isCentigrade) {
        bleActionManager.setUnit(isCentigrade);
    }

    /**
     * Adds a firmware version that is abandoned.
     * @param softwareVersion abandoned version
     */
    public void addAbandonVersions(String softwareVersion) {
        // Versions are compared with exact string equality when the software revision reply is
        // handled, so a version added later is checked only at the next connection.
        abandonVersions.add(softwareVersion);
    }
}
