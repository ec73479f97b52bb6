/*
 * Drives one Bluetooth LE measuring device through scanning, connecting, a queue of GATT request
 * actions, firmware transfer and measurement parsing, and reports each status change to registered
 * listeners. The constructor builds one response listener and shares it between BleActionManager
 * and BleConnection. OtaManager sees each write acknowledgement and read result first, and
 * anything it does not claim reaches handleReceiveData. That method sends measurement
 * notifications to the parsers, or lets the pending request analyze the bytes and then retries or
 * advances the queue. A CONNECTED state starts the queue, while a disconnect, adapter power-off or
 * destroy ends it through disConnected.
 */
package cn.belvatix.android.thermometer.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Handler;

import cn.belvatix.android.thermometer.ble.action.BleActionManager;
import cn.belvatix.android.thermometer.ble.action.IBleAction;
import cn.belvatix.android.thermometer.ble.action.request.ReadDeviceTimeRequest;
import cn.belvatix.android.thermometer.ble.action.response.BleResponse;
import cn.belvatix.android.thermometer.ble.action.response.BleResponseType;
import cn.belvatix.android.thermometer.ble.exceptions.NoPermissionException;
import cn.belvatix.android.thermometer.ble.exceptions.NotEnableBleException;
import cn.belvatix.android.thermometer.ble.model.AlarmTimeModel;
import cn.belvatix.android.thermometer.ble.model.Growp;
import cn.belvatix.android.thermometer.ble.model.Temperature;
import cn.belvatix.android.thermometer.ble.ota.OtaManager;
import cn.belvatix.android.thermometer.ble.utils.CustomServiceUtil;
import cn.belvatix.android.thermometer.ble.utils.DeviceInformationServiceUtil;
import cn.belvatix.android.thermometer.ble.utils.GrowpServiceUtil;
import cn.belvatix.android.thermometer.ble.utils.HealthThermometerServiceUtil;
import cn.belvatix.be.model.DeviceType;
import cn.belvatix.be.model.bodystatus.Growth;
import cn.belvatix.be.unit.LengthUnit;
import cn.belvatix.be.unit.WeightUnit;

import com.basic.controller.PermissionRequestManager;
import com.basic.util.Callback;
import com.basic.util.ClsUtil;
import com.basic.util.GsonUtil;
import com.basic.util.TimeUtil;
import com.orhanobut.logger.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * the default belvatix's bluetooth device
 */
public class BelvatixBleDeviceImpl implements BelvatixBleDevice {

    /**
     * Owns the GATT link, and its connection-state callback and response listener are installed by
     * the constructor before any connect call can reach it.
     */
    private final BleConnection bleConnection = new BleConnection();
    private final BleScan bleScan = new BleScan();
    /**
     * Checked first for every characteristic write ack and read result, so any event it claims as
     * firmware transfer traffic stops there and never reaches the request queue.
     */
    private final OtaManager otaManager = new OtaManager();

    private BluetoothAdapter bluetoothAdapter;
    private Context context;
    private BleActionManager bleActionManager;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, and
     * doBleCallback posts every listener call through it, so listeners run there rather than on
     * the Bluetooth callback thread.
     */
    private final Handler mainThreadHandler = new Handler();
    /**
     * A copy-on-write list lets the posted runnable iterate while listeners register or
     * unregister, and it lets unregisterBleCallback remove an entry inside its own loop.
     */
    private final List<BleCallback> bleCallbackList = new CopyOnWriteArrayList<>();
    /**
     * Passed to bleActionManager.start on connect and to startMeasure, and changing it affects
     * only the calls made after the change.
     */
    private boolean originalDataSwitcher;
    private DeviceType deviceType;
    /**
     * Set from TimeUtil.getTimestamp when the link comes up and reset to 0 on disconnect, and
     * stamped as the create time on each parsed measurement.
     */
    private int connectTime;
    /**
     * Firmware versions that make handleReceiveData end the queue and post ABANDON_VERSION once
     * the software revision has been read.
     */
    private final List<String> abandonVersions = new ArrayList<>();

    BelvatixBleDeviceImpl(Context context, DeviceType deviceType, IBleAction bleAction) {
        this.context = context;
        this.deviceType = deviceType;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        assert bluetoothManager != null;
        bluetoothAdapter = bluetoothManager.getAdapter();
        BleConnection.IResponse response = new BleConnection.IResponse() {
            @Override
            public void receiveDataFromDevice(String action, BleResponse bleResponse) {
                String uuid = null;
                // These defaults stay in place only when the response is neither a characteristic
                // nor a descriptor.
                byte[] data = new byte[0];
                if (bleResponse.getType().equals(BleResponseType.CHARACTERISTIC)) {
                    if (action.equals("cn.belvatix.android.thermometer.ble.ACTION_GATT_WRITE")) {
                        // A true result means OtaManager treated this write ack as part of its
                        // transfer, so the event is consumed and no request sees it.
                        if (otaManager.ackWrite(bleResponse.getCharacteristic(), bleResponse.getStatus())) {
                            return;
                        }
                    } else if (action.equals("cn.belvatix.android.thermometer.ble.ACTION_DATA_AVAILABLE")) {
                        if (otaManager.ackRead(bleResponse.getCharacteristic(), bleResponse.getStatus())) {
                            return;
                        }
                    }

                    // The value and UUID are read only after the OTA check, so claimed events
                    // never pay for them.
                    data = bleResponse.getCharacteristic().getValue();
                    uuid = bleResponse.getCharacteristic().getUuid().toString();
                } else if (bleResponse.getType().equals(BleResponseType.DESCRIPTOR)) {
                    data = bleResponse.getDescriptor().getValue();
                    // For a descriptor the owning characteristic's UUID is used, so a descriptor
                    // write is matched against the pending request by characteristic.
                    uuid = bleResponse.getDescriptor().getCharacteristic().getUuid().toString();
                }
                // Only write acks and data-available events are forwarded, and any other action
                // string is dropped here.
                if (action.equals("cn.belvatix.android.thermometer.ble.ACTION_GATT_WRITE")
                        || action.equals("cn.belvatix.android.thermometer.ble.ACTION_DATA_AVAILABLE")) {
                    BelvatixBleDeviceImpl.this.handleReceiveData(action, uuid, data);
                }
            }

            @Override
            public void refreshView(BleCallback.BleStatus bleState) {
                doBleCallback(bleState, null);
            }
        };
        bleActionManager = new BleActionManager(context, response, bleAction);

        BleConnection.IChangeConnectState changeConnectState = new BleConnection.IChangeConnectState() {
            @Override
            public void change(BleConnection.ConnectState connectState) {
                switch (connectState) {
                    case CONNECTED:
                        // A CONNECTED report with no GATT object is ignored, so neither the queue
                        // nor the connect time is started.
                        if (bleConnection.getBluetoothGatt() == null) {
                            return;
                        }
                        doBleCallback(BleCallback.BleStatus.CONNECTED, bleConnection.getDevice().getAddress());
                        // The callback receives a BluetoothGattService, and OtaManager looks up
                        // its own characteristics from it before any transfer can start.
                        bleActionManager.start(bleConnection.getBluetoothGatt(), originalDataSwitcher, new Callback() {
                            @Override
                            public void doCallback(Boolean result, Object obj) {
                                otaManager.initCharacteristic((BluetoothGattService) obj);
                            }
                        });
                        // The connect time is kept here and also pushed to the BelvatixBLE
                        // singleton, so both hold the same value until disConnected sets them back
                        // to 0.
                        connectTime = TimeUtil.getTimestamp(System.currentTimeMillis());
                        BelvatixBLE.getInstance().setConnectTime(connectTime);
                        break;
                    case DIS_CONNECT:
                        // The queue is ended and the connect time cleared before DISCONNECTED is
                        // posted to listeners.
                        disConnected();
                        doBleCallback(BleCallback.BleStatus.DISCONNECTED, null);
                        break;
                    case CONNECTING:
                        doBleCallback(BleCallback.BleStatus.CONNECTING, null);
                        break;
                }
            }
        };
        this.bleConnection.init(context, bluetoothAdapter, changeConnectState, response);

        BroadcastReceiver blueStateBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The default of 0 matches neither case, and the transitional TURNING_ON and
                // TURNING_OFF states are ignored as well.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                    case BluetoothAdapter.STATE_OFF:
                        Logger.i("ble BluetoothAdapter blueState: STATE_OFF");
                        doBleCallback(BleCallback.BleStatus.ADAPTER_STATE_OFF, null);
                        // Adapter power-off also tears down the link through destroy, which posts
                        // a second, DISCONNECTED status after ADAPTER_STATE_OFF.
                        destroy();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Logger.i("ble BluetoothAdapter blueState: STATE_ON");
                        doBleCallback(BleCallback.BleStatus.ADAPTER_STATE_ON, null);
                        break;
                }
            }
        };
        context.registerReceiver(blueStateBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public void destroy() {
        Logger.i("ble connect destroyed");
        // This returns without any effect when the action manager was never assigned.
        if (this.bleActionManager == null) {
            return;
        }
        {
            disConnected();
            doBleCallback(BleCallback.BleStatus.DISCONNECTED, null);
            // The link is force-closed only after the queue has ended and DISCONNECTED has been
            // queued for listeners.
            bleConnection.forceDisconnect();
        }
    }

    @Override
    public void scan() throws NoPermissionException, NotEnableBleException {
        // Location permission is checked before the adapter state, so a caller missing both gets
        // NoPermissionException.
        if (!hasPermission(context)) {
            throw new NoPermissionException();
        }
        if (!isBleEnable()) {
            throw new NotEnableBleException();
        }
        // Logs the GPS provider state only, and the result does not stop the scan.
        logGps();
        if (bluetoothAdapter == null) {
            Logger.i("ble scan bluetoothAdapter is null");
            return;
        }
        // Each device type has its own advertised-name filter, and a type without a case leaves
        // the filter as an empty string.
        String deviceName = "";
        switch (this.deviceType) {
            case BASAL_THERMOMETER:
                deviceName = "BONGMI";
                break;
            case SMARTTHERMO:
                deviceName = "BONGMI-ET";
                break;
            case GROWP:
                deviceName = "BONGMI-WH";
                break;
        }
        Logger.i("ble start to scan " + deviceName);
        // SCAN_START is posted before the scan begins, so listeners see it ahead of any result.
        doBleCallback(BleCallback.BleStatus.SCAN_START, null);
        bleScan.doScan(bluetoothAdapter, deviceName, new BleCallback() {
            @Override
            public void callback(BleStatus state, Object object) {
                switch (state) {
                    case SCAN_SUC:
                        // Only the device address is passed on, and any scan state other than
                        // success or failure is dropped.
                        BluetoothDevice device = (BluetoothDevice) object;
                        doBleCallback(BleStatus.SCAN_SUC, device.getAddress());
                        break;
                    case SCAN_FAIL:
                        doBleCallback(BleStatus.SCAN_FAIL, object);
                        break;
                }
            }
        });
    }

    @Override
    public void connect(String address) throws NotEnableBleException {
        // Unlike scan, connecting checks only that the adapter is enabled, not location
        // permission.
        if (!isBleEnable()) {
            throw new NotEnableBleException();
        }
        logGps();
        bleConnection.connect(address);
    }

    /**
     * recover
     */
    private void disConnected() {
        // Clearing the shared connect time means measurements parsed after this point carry a
        // create time of 0.
        bleActionManager.end();
        connectTime = 0;
        BelvatixBLE.getInstance().setConnectTime(0);
    }

    /**
     * Routes incoming bytes. A data-available notification on the temperature, sample or growth
     * UUID goes straight to its parser, whatever the queue is doing. Any other event is handed to
     * the current request's analyzeData. On failure the same action is redone, and on success the
     * queue advances unless the firmware version was just read and is in abandonVersions.
     */
    private void handleReceiveData(String action, String uuidStr, byte[] data) {
        UUID uuid = UUID.fromString(uuidStr);
        // Only data-available events are checked against the measurement UUIDs, so a write ack on
        // one of them falls through to the request queue.
        if (action.equals("cn.belvatix.android.thermometer.ble.ACTION_DATA_AVAILABLE")) {
            if (Constants.UUID_TEMPERATE_MEASUREMENT.equals(uuid)) {
                //返回测量的体温值
                receiveTemperature(data);
                return;
            }
            if (Constants.UUID_SAMPLE_DATA.equals(uuid)) {
                receiveSampleData(data);
                return;
            }
            if (Constants.UUID_GROWP_MEASUREMENT.equals(uuid)) {
                //返回宝宝的成长数据
                receiveGrowp(data);
                return;
            }
        }
        // Bytes arriving when no request is pending are dropped.
        if (this.bleActionManager.getCurBleRequest() == null) {
            return;
        }
        boolean success = this.bleActionManager.getCurBleRequest().analyzeData(context, data);
        // The request's status and object are posted before the retry decision, so listeners see a
        // status even for data that failed analysis.
        doBleCallback(this.bleActionManager.getCurBleRequest().getCurrentBleStatus(), this.bleActionManager.getCurBleRequest().getObject());
        if (!success) {
            this.bleActionManager.reDoAction();
            return;
        }
        //校验是否是需要放弃的版本
        if (Constants.UUID_SOFTWARE_REVISION.equals(this.bleActionManager.getCurBleRequest().getCharacteristicUUID())) {
            String version = DeviceInformationServiceUtil.getFirmwareVersion(context, deviceType);
            if (abandonVersions.contains(version)) {
                // The queue is ended instead of advanced, so no further actions run for this
                // connection.
                this.bleActionManager.end();
                doBleCallback(BleCallback.BleStatus.ABANDON_VERSION, version);
                return;
            }
        }
        this.bleActionManager.doNextAction();
    }

    /**
     * 解析体温数据, 设备时间不可信时按设备时间偏移修正测量时间
     *
     * @param data 数据源
     */
    private void receiveTemperature(byte[] data) {
        int temperatureValue = HealthThermometerServiceUtil.getValue(data);
        int flag = HealthThermometerServiceUtil.getCalculateFlag(data);
        int saveTime = HealthThermometerServiceUtil.getTimestamp(data);
        int originalTimestamp = saveTime;
        int now = TimeUtil.getTimestamp(System.currentTimeMillis());
        // A timestamp below TIME_LOWER_LIMIT or later than now is shifted by the stored
        // device-time offset. For example, with now at 1000, a stored 1200 and an offset of -300,
        // the result is 900. Timestamps inside the range are kept, and the raw value is logged for
        // comparison.
        if (saveTime < Constants.TIME_LOWER_LIMIT || saveTime > now) {
            saveTime += ReadDeviceTimeRequest.deviceTimeOffset;
        }
        String temperatureDetail = "ble receive data:" + ClsUtil.Bytes2HexString(data) +
                ", temperature:" + temperatureValue + ", saveTime:" + TimeUtil.showFullFormat(context, new Date(TimeUtil.getTimeInMillis(saveTime))) + ", originalTimestamp : " + originalTimestamp;
        Logger.i(temperatureDetail);

        short indoorTemperature = HealthThermometerServiceUtil.decodeIndoorTemperature(data);
        // Indoor readings at or below ABSOLUTE_ZERO_TEMP are not stored, and the previous value is
        // left in CustomServiceUtil.
        if (indoorTemperature > HealthThermometerServiceUtil.ABSOLUTE_ZERO_TEMP) {
            CustomServiceUtil.setEarmoIndoorTemperature(indoorTemperature);
        }

        Temperature temp = new Temperature();
        // Any positive calculate flag marks the reading as calculated, and zero marks it as not
        // calculated.
        temp.setCalculate(flag > 0);
        temp.setTemperatureInt(temperatureValue);
        temp.setMeasureTimestamp(saveTime);
        // The create time is the connect time, so it is 0 if the link has dropped in the meantime.
        temp.setCreateTime(this.connectTime);
        doBleCallback(BleCallback.BleStatus.MEASURE_GET, temp);
    }

    /**
     * 体征数据
     *
     * @param data data
     */
    private void receiveGrowp(byte[] data) {
        double height = GrowpServiceUtil.getHeight(data);
        double weight = GrowpServiceUtil.getWeight(data);
        int saveTime = GrowpServiceUtil.getTimestamp(data);
        int originalTimestamp = saveTime;
        int now = TimeUtil.getTimestamp(System.currentTimeMillis());
        // This uses the same timestamp correction as receiveTemperature, including the static
        // offset held by ReadDeviceTimeRequest.
        if (saveTime < Constants.TIME_LOWER_LIMIT || saveTime > now) {
            saveTime += ReadDeviceTimeRequest.deviceTimeOffset;
        }
        String growpDetail = "ble receive data:" + ClsUtil.Bytes2HexString(data) +
                ", height:" + height +
                ", weight:" + weight +
                ", saveTime:" + TimeUtil.showFullFormat(context, new Date(TimeUtil.getTimeInMillis(saveTime))) + ", originalTimestamp : " + originalTimestamp;
        Logger.i(growpDetail);
        // Height and weight are posted as separate records, each holding one field. A packet with
        // both gives two MEASURE_GET callbacks, and a packet where neither is positive gives none.
        if (height > 0) {
            Growp growp = new Growp();
            Growth growth = new Growth();
            growth.setHeight(height);
            // The unit is always recorded as centimetres and kilograms, so the parsed values are
            // taken to be in those units.
            growth.setLengthUnit(LengthUnit.CM.getValue());
            growp.setDetail(GsonUtil.getGson().toJson(growth));
            growp.setMeasureTimestamp(saveTime);
            growp.setCreateTime(this.connectTime);
            doBleCallback(BleCallback.BleStatus.MEASURE_GET, growp);
        }
        if (weight > 0) {
            Growp growp = new Growp();
            Growth growth = new Growth();
            growth.setWeight(weight);
            growth.setWeightUnit(WeightUnit.KILOGRAM.getValue());
            growp.setDetail(GsonUtil.getGson().toJson(growth));
            growp.setMeasureTimestamp(saveTime);
            growp.setCreateTime(this.connectTime);
            doBleCallback(BleCallback.BleStatus.MEASURE_GET, growp);
        }
    }

    private void receiveSampleData(byte[] data) {
        // Sample packets are passed on as raw bytes without parsing.
        doBleCallback(BleCallback.BleStatus.MEASURE_SAMPLE_GET, data);
    }

    @Override
    public boolean isConnected() {
        return bleConnection.isConnected();
    }

    @Override
    public boolean isConnecting() {
        return bleConnection.isConnecting();
    }

    @Override
    public boolean isAutoConnect() {
        return bleConnection.isAutoConnect();
    }

    @Override
    public void setOriginalDataSwitcher(boolean originalDataSwitcher) {
        this.originalDataSwitcher = originalDataSwitcher;
    }

    @Override
    public void registerBleCallback(BleCallback bleCallback) {
        // Listeners are compared by hashCode, so a second callback with the same hash code as one
        // already registered is not added.
        for (BleCallback callback : bleCallbackList) {
            if (callback.hashCode() == bleCallback.hashCode()) {
                //exist
                return;
            }
        }
        bleCallbackList.add(bleCallback);
    }

    @Override
    public void unregisterBleCallback(BleCallback bleCallback) {
        for (BleCallback callback : bleCallbackList) {
            // Removes the first listener whose hash code matches, and then stops.
            if (callback.hashCode() == bleCallback.hashCode()) {
                bleCallbackList.remove(callback);
                break;
            }
        }
    }

    /**
     * call back
     *
     * @param bleState bleState
     * @param object   object
     */
    private void doBleCallback(final BleCallback.BleStatus bleState, final Object object) {
        // A null status is ignored, so nothing is posted.
        if (bleState == null) {
            return;
        }
        switch (bleState) {
            // START_OTA starts the transfer synchronously on the calling thread before listeners
            // are notified, using the stream that doOta stored.
            case START_OTA:
                startOta(is);
                break;
        }
        // Each call posts one runnable, so listeners see statuses in the order doBleCallback was
        // called.
        this.mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BleCallback bleCallback : bleCallbackList) {
                    bleCallback.callback(bleState, object);
                }
            }
        });
    }

    private InputStream is;

    private void startOta(InputStream is) {
        // Status events from OtaManager go back through doBleCallback so that listeners receive
        // transfer progress.
        otaManager.start(is, bleConnection.getBluetoothGatt(), new BleCallback() {
            @Override
            public void callback(BleStatus state, Object object) {
                doBleCallback(state, object);
            }
        });
    }

    //================================================
    //中断操作, 仅提供方法调用, 具体的实现由ActionManager来进行判断
    @Override
    public void getBatteryLevel() {
        bleActionManager.getBatteryLevel();
    }

    @Override
    public byte[] getUnitByte(UnitType unitType) {
        // Each case returns the shared constant array from CustomServiceUtil, so a change to the
        // returned bytes alters that constant, and an unlisted unit gives null.
        byte[] data = null;
        switch (unitType) {
            case C:
                data = CustomServiceUtil.SET_UNIT_C;
                break;
            case F:
                data = CustomServiceUtil.SET_UNIT_F;
                break;
            case KG:
                data = CustomServiceUtil.SET_UNIT_KG;
                break;
            case LB:
                data = CustomServiceUtil.SET_UNIT_LBS;
                break;
            case JIN:
                data = CustomServiceUtil.SET_UNIT_JIN;
                break;
            case CM:
                data = CustomServiceUtil.SET_UNIT_CM;
                break;
            case INCH:
                data = CustomServiceUtil.SET_UNIT_IN;
                break;
        }
        return data;
    }

    @Override
    public byte[] getVoiceByte(VoiceType voiceType) {
        // This returns the shared CustomServiceUtil arrays as they are, and null for any voice
        // type without a case.
        byte[] data = null;
        switch (voiceType) {
            case MUTE:
                data = CustomServiceUtil.VOICE_QUIET;
                break;
            case MID:
                data = CustomServiceUtil.VOICE_LOW;
                break;
            case MAX:
                data = CustomServiceUtil.VOICE_HIGH;
                break;
        }
        return data;
    }

    @Override
    public void triggerBeep() {
        bleActionManager.triggerBeep();
    }

    @Override
    public void enterDebug() {
        bleActionManager.enterDebug();
    }

    @Override
    public void quitDebug() {
        bleActionManager.quitDebug();
    }

    //附加操作, 介入当前队列
    @Override
    public void doOta(InputStream is) {
        // Only queues the OTA action and stores the stream, while the transfer itself begins when
        // a START_OTA status passes through doBleCallback.
        bleActionManager.doOta();
        this.is = is;
    }

    @Override
    public void startMeasure() {
        bleActionManager.startMeasure(originalDataSwitcher);
    }

    @Override
    public void setAlarm(AlarmTimeModel alarmTimeModel) {
        bleActionManager.setAlarm(alarmTimeModel);
    }

    @Override
    public void setUnit(UnitType unitType) {
        // The unit is converted to its command bytes here before being queued.
        bleActionManager.setUnit(getUnitByte(unitType));
    }

    @Override
    public void setVoice(VoiceType voiceType) {
        bleActionManager.setVoice(getVoiceByte(voiceType));
    }

    @Override
    public void addAbandonVersions(String version) {
        // Duplicates are allowed, and a version added after the revision was read takes effect
        // only on a later read.
        abandonVersions.add(version);
    }

    @Override
    public boolean isDoingOTA() {
        return otaManager.isTransferring();
    }

    @Override
    public DeviceType getDeviceType() {
        return deviceType;
    }

    private boolean hasPermission(Context context) {
        // Both coarse and fine location permission must be granted for scanning to proceed.
        final boolean granted = PermissionRequestManager.getInstance().checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                && PermissionRequestManager.getInstance().checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        Logger.i("ble hasPermission : " + granted);
        return granted;
    }

    private boolean isBleEnable() {
        // A null adapter counts as disabled, so scan and connect throw NotEnableBleException on
        // it.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    private void logGps() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            Logger.i("ble is GPS enable : " + locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        }
    }
}
