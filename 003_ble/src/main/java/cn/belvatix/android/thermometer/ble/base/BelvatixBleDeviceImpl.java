/*
 * Implements the device interface for one BLE thermometer or growth device on top of the Android
 * BluetoothAdapter. The constructor wires one response listener and one connection-state listener
 * into BleConnection and BleActionManager, and registers a receiver for adapter on/off changes. A
 * scan filters by a name chosen from the device type. After a connection, the action manager runs
 * its request queue on the GATT. Each write or read result is routed to the OTA manager, to a
 * measurement decoder, or to the current queued request. Every outcome reaches the registered
 * BleCallback list through doBleCallback, which posts to the constructing thread's Looper.
 */
package cn.belvatix.android.thermometer.ble.base;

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

import cn.belvatix.android.thermometer.ble.BleCallback;
import cn.belvatix.android.thermometer.ble.BleCallback.BleStatus;
import cn.belvatix.android.thermometer.ble.BelvatixBleDevice;
import cn.belvatix.android.thermometer.ble.action.request.ReadDeviceTimeRequest;
import cn.belvatix.android.thermometer.ble.action.response.BleResponse;
import cn.belvatix.android.thermometer.ble.action.response.BleResponseType;
import cn.belvatix.android.thermometer.ble.action.BleActionManager;
import cn.belvatix.android.thermometer.ble.action.IBleAction;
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

public class BelvatixBleDeviceImpl implements BelvatixBleDevice {

    private final BleConnection bleConnection = new BleConnection();
    private final BleScan bleScan = new BleScan();
    private final OtaManager otaManager = new OtaManager();
    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that runs the
     * constructor; every listener call is posted there.
     */
    private final Handler mainThreadHandler = new Handler();

    /**
     * Listeners that receive every status; the copy-on-write list lets register and unregister run
     * while a posted Runnable is iterating it.
     */
    private final List<BleCallback> bleCallbackList = new CopyOnWriteArrayList<>();
    /**
     * Firmware versions that stop the action queue once the software revision has been read;
     * filled by addAbandonVersions.
     */
    private final List<String> abandonVersions = new ArrayList<>();
    private BleActionManager bleActionManager;
    private Context context;
    private DeviceType deviceType;
    /**
     * Passed to the action manager when a connection starts and again on each startMeasure call.
     */
    private boolean originalDataSwitcher;
    /**
     * Timestamp of the current connection, in TimeUtil.getTimestamp units; reset to 0 on
     * disconnect and copied as the create time of each measurement.
     */
    private int connectTime;
    /**
     * Firmware stream kept by doOta until a START_OTA status passes through doBleCallback.
     */
    private InputStream is;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Requires a context that provides BLUETOOTH_SERVICE. The adapter is fetched once and kept for
     * scans, connections and enable checks.
     */
    public BelvatixBleDeviceImpl(final Context context, DeviceType deviceType, IBleAction bleAction) {
        this.context = context;
        this.deviceType = deviceType;
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        assert bluetoothManager != null;
        this.bluetoothAdapter = bluetoothManager.getAdapter();
        // The same listener is given to both BleActionManager and BleConnection, so data from
        // either one goes through the same routing.
        BleConnection.IResponse iResponse = new BleConnection.IResponse() {
            @Override
            public void receiveDataFromDevice(String action, BleResponse response) {
                byte[] value = new byte[0];
                String uuid = null;
                if (response.getType().equals(BleResponseType.CHARACTERISTIC)) {
                    if (action.equals(Constants.ACTION_GATT_WRITE)) {
                        // OTA writes and reads are claimed first; when the OTA manager
                        // acknowledges one, it is not passed on to the queued requests.
                        if (otaManager.ackWrite(response.getCharacteristic(), response.getStatus())) {
                            return;
                        }
                    } else if (action.equals(Constants.ACTION_DATA_AVAILABLE)) {
                        if (otaManager.ackRead(response.getCharacteristic(), response.getStatus())) {
                            return;
                        }
                    }
                    value = response.getCharacteristic().getValue();
                    uuid = response.getCharacteristic().getUuid().toString();
                } else if (response.getType().equals(BleResponseType.DESCRIPTOR)) {
                    value = response.getDescriptor().getValue();
                    // For a descriptor, the UUID of its owning characteristic is used, so
                    // handleReceiveData can match it the same way as a characteristic.
                    uuid = response.getDescriptor().getCharacteristic().getUuid().toString();
                }
                // Responses under any other action carry no data for the queue and are dropped
                // here.
                if (action.equals(Constants.ACTION_GATT_WRITE) || action.equals(Constants.ACTION_DATA_AVAILABLE)) {
                    handleReceiveData(action, uuid, value);
                }
            }

            @Override
            public void refreshView(BleStatus bleState) {
                doBleCallback(bleState, null);
            }
        };
        this.bleActionManager = new BleActionManager(context, iResponse, bleAction);

        BleConnection.IChangeConnectState connectState = new BleConnection.IChangeConnectState() {

            @Override
            public void change(BleConnection.ConnectState connectState) {
                switch (connectState) {
                    case CONNECTING:
                        doBleCallback(BleStatus.CONNECTING, null);
                        break;
                    case CONNECTED:
                        // Without a GATT object the CONNECTED event is ignored, and listeners get
                        // no status.
                        if (bleConnection.getBluetoothGatt() == null) {
                            return;
                        }
                        doBleCallback(BleStatus.CONNECTED, bleConnection.getDevice().getAddress());

                        // The callback hands over a GATT service that the OTA manager uses to look
                        // up its characteristics.
                        bleActionManager.start(bleConnection.getBluetoothGatt(), originalDataSwitcher, new Callback() {
                            @Override
                            public void doCallback(Boolean result, Object obj) {
                                otaManager.initCharacteristic((BluetoothGattService) obj);
                            }
                        });
                        connectTime = TimeUtil.getTimestamp(System.currentTimeMillis());
                        break;
                    case DIS_CONNECT:
                        // disConnected runs before listeners hear DISCONNECTED, so by then the
                        // queue has ended and connectTime is 0.
                        disConnected();
                        doBleCallback(BleStatus.DISCONNECTED, null);
                        break;
                    default:
                }
            }
        };
        bleConnection.init(context, bluetoothAdapter, connectState, iResponse);
        // 监听蓝牙状态
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The default of 0 matches neither case, so an intent without the extra is
                // ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Logger.i("ble BluetoothAdapter blueState: STATE_OFF");
                        doBleCallback(BleStatus.ADAPTER_STATE_OFF, null);
                        // Turning the adapter off also tears down the connection, so listeners get
                        // ADAPTER_STATE_OFF followed by DISCONNECTED.
                        destroy();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Logger.i("ble BluetoothAdapter blueState: STATE_ON");
                        doBleCallback(BleStatus.ADAPTER_STATE_ON, null);
                        break;
                    default:
                        break;
                }
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }


    @Override
    public void destroy() {
        Logger.i("ble connect destroyed");
        if (bleActionManager == null)
            return;

        disConnected();
        doBleCallback(BleStatus.DISCONNECTED, null);

        bleConnection.forceDisconnect();
    }

    @Override
    public void scan() throws NoPermissionException, NotEnableBleException {
        if (!hasPermission(context)) {
            throw new NoPermissionException();
        }
        if (!isBleEnable()) {
            throw new NotEnableBleException();
        }
        logGps();

        if (bluetoothAdapter == null) {
            Logger.i("ble scan bluetoothAdapter is null");
            return;
        }

        String name = "";
        switch (deviceType) {
            case BASAL_THERMOMETER:
                name = "BONGMI";
                break;
            case SMARTTHERMO:
                name = "BONGMI-ET";
                break;
            case GROWP:
                name = "BONGMI-WH";
                break;
            default:
                break;
        }

        Logger.i("ble start to scan " + name);
        doBleCallback(BleStatus.SCAN_START, null);
        bleScan.doScan(bluetoothAdapter, name, new BleCallback() {
            @Override
            public void callback(BleStatus bleState, Object bleStatusValue) {
                switch (bleState) {
                    case SCAN_SUC:
                        BluetoothDevice device = (BluetoothDevice) bleStatusValue;
                        doBleCallback(BleStatus.SCAN_SUC, device.getAddress());
                        break;
                    case SCAN_FAIL:
                        doBleCallback(BleStatus.SCAN_FAIL, bleStatusValue);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void connect(String address) throws NotEnableBleException {
        if (!isBleEnable()) {
            throw new NotEnableBleException();
        }
        logGps();
        bleConnection.connect(address);
    }

    private void disConnected() {
        bleActionManager.end();
        connectTime = 0;
    }

    // 接收到蓝牙设备的数据
    private void handleReceiveData(String action, String uuidStr, byte[] value) {
        // Notifications from the temperature, sample and Growp characteristics are decoded as
        // measurements and never reach the queue. All other data goes to the current request. Its
        // status and object are always reported, then a false result repeats the action and a true
        // result moves the queue on.
        UUID uuid = UUID.fromString(uuidStr);
        if (action.equals(Constants.ACTION_DATA_AVAILABLE)) {
            if (Constants.UUID_TEMPERATE_MEASUREMENT.equals(uuid)) {
                //接收温度
                receiveTemperature(value);
                return;
            } else if (Constants.UUID_SAMPLE_DATA.equals(uuid)) {
                receiveSampleData(value);
                return;
            } else if (Constants.UUID_GROWP_MEASUREMENT.equals(uuid)) {
                receiveGrowp(value);
                return;
            }

        }
        // With no request pending, non-measurement data is dropped without any callback.
        if (bleActionManager.getCurBleRequest() == null) {
            return;
        }

        // The current action consumes the value and returns whether it succeeded.
        boolean success = bleActionManager.getCurBleRequest().analyzeData(context, value);
        doBleCallback(bleActionManager.getCurBleRequest().getCurrentBleStatus(), bleActionManager.getCurBleRequest().getObject());

        if (!success) {  //动作执行完毕
            bleActionManager.reDoAction();
        } else { //接着执行队列
            // After the software revision request succeeds, the firmware version is checked. A
            // version in abandonVersions ends the queue and reports ABANDON_VERSION with that
            // version instead of running the next action.
            if (Constants.UUID_SOFTWARE_REVISION.equals(bleActionManager.getCurBleRequest().getCharacteristicUUID())) {
                String version = DeviceInformationServiceUtil.getFirmwareVersion(context, deviceType);
                if (abandonVersions.contains(version)) {
                    bleActionManager.end();
                    doBleCallback(BleCallback.BleStatus.ABANDON_VERSION, version);
                    return;
                }
            }
            //执行其他动作队列
            bleActionManager.doNextAction();
        }
    }

    private void receiveTemperature(byte[] value) {
        // Value, calculate flag and timestamp are all decoded from the same packet.
        int temperatureValue = HealthThermometerServiceUtil.getValue(value);
        int isCalculate = HealthThermometerServiceUtil.getCalculateFlag(value);
        int saveTime = HealthThermometerServiceUtil.getTimestamp(value);
        int originalSaveTime = saveTime;
        int now = TimeUtil.getTimestamp(System.currentTimeMillis());

        // Timestamps before TIME_LOWER_LIMIT or in the future are shifted by the device time
        // offset; the unshifted value is only logged.
        if (saveTime < Constants.TIME_LOWER_LIMIT || saveTime > now) {
            // Example: with deviceTimeOffset 1,000, a stamp of 500 becomes 1,500; stamps between
            // the lower limit and now are kept as sent.
            saveTime += ReadDeviceTimeRequest.deviceTimeOffset;
        }

        Logger.i("ble receive data:" + ClsUtil.Bytes2HexString(value) + ", temperature:" + temperatureValue
                + ", saveTime:" + TimeUtil.showFullFormat(context, new Date(TimeUtil.getTimeInMillis(saveTime)))
                + ", originalTimestamp : " + originalSaveTime);
        short indoorTemperature = HealthThermometerServiceUtil.decodeIndoorTemperature(value);
        // The indoor reading is stored only when it is above ABSOLUTE_ZERO_TEMP, so a packet
        // without a valid indoor value keeps the previously stored one.
        if (indoorTemperature > HealthThermometerServiceUtil.ABSOLUTE_ZERO_TEMP) {
            CustomServiceUtil.setEarmoIndoorTemperature(indoorTemperature);
        }
        final Temperature temperature = new Temperature();
        temperature.setCalculate(isCalculate > 0);
        temperature.setTemperatureInt(temperatureValue);
        temperature.setMeasureTimestamp(saveTime);
        temperature.setCreateTime(connectTime);

        doBleCallback(BleCallback.BleStatus.MEASURE_GET, temperature);
    }

    private void receiveGrowp(byte[] value) {
        // Uses the same timestamp correction as receiveTemperature.
        double height = GrowpServiceUtil.getHeight(value);
        double weight = GrowpServiceUtil.getWeight(value);
        int saveTime = GrowpServiceUtil.getTimestamp(value);
        int originalSaveTime = saveTime;
        int now = TimeUtil.getTimestamp(System.currentTimeMillis());

        if (saveTime < Constants.TIME_LOWER_LIMIT || saveTime > now) {
            saveTime += ReadDeviceTimeRequest.deviceTimeOffset;
        }

        Logger.i("ble receive data:" + ClsUtil.Bytes2HexString(value) + ", height:" + height + ", weight:" + weight + ", saveTime:" +
                TimeUtil.showFullFormat(context, new Date(TimeUtil.getTimeInMillis(saveTime))) +
                ", originalTimestamp : " + originalSaveTime);

        // Height and weight are reported separately, so one packet yields up to two MEASURE_GET
        // callbacks. Each Growp carries a JSON Growth holding one value with its unit, centimetres
        // or kilograms. A value of 0 or less is skipped.
        if (height > 0) {
            Growp growp = new Growp();
            Growth growth = new Growth();
            growth.setHeight(height);
            growth.setLengthUnit(LengthUnit.CM.getValue());
            growp.setDetail(GsonUtil.getGson().toJson(growth));
            growp.setMeasureTimestamp(saveTime);
            growp.setCreateTime(connectTime);
            doBleCallback(BleCallback.BleStatus.MEASURE_GET, growp);
        }

        if (weight > 0) {
            Growp growp = new Growp();
            Growth growth = new Growth();
            growth.setWeight(weight);
            growth.setWeightUnit(WeightUnit.KILOGRAM.getValue());
            growp.setDetail(GsonUtil.getGson().toJson(growth));
            growp.setMeasureTimestamp(saveTime);
            growp.setCreateTime(connectTime);
            doBleCallback(BleCallback.BleStatus.MEASURE_GET, growp);
        }

    }

    private void receiveSampleData(byte[] value) {
        doBleCallback(BleStatus.MEASURE_SAMPLE_GET, value);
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
        // Duplicates are judged by hashCode, so a callback whose hashCode equals that of a
        // registered one is not added.
        for (BleCallback callback : bleCallbackList) {
            if (callback.hashCode() == bleCallback.hashCode()) {
                return;
            }
        }
        bleCallbackList.add(bleCallback);
    }

    @Override
    public void unregisterBleCallback(BleCallback bleCallback) {
        // Removes the first registered callback with the same hashCode, which need not be the same
        // object.
        for (BleCallback callback : bleCallbackList) {
            if (callback.hashCode() == bleCallback.hashCode()) {
                bleCallbackList.remove(callback);
                break;
            }
        }
    }

    /**
     * A null status is ignored. START_OTA starts the transfer at once on the calling thread,
     * before any listener is told. The listener loop is posted to mainThreadHandler, so listeners
     * see statuses in posting order but only after this method returns.
     */
    private void doBleCallback(final BleStatus bleState, final Object bleStatusValue) {
        if (bleState == null)
            return;
        switch (bleState) {
            case START_OTA:
                startOta(this.is);
                break;
            default:
                break;
        }
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BleCallback bleCallback : bleCallbackList) {
                    bleCallback.callback(bleState, bleStatusValue);
                }
            }
        });
    }

    private void startOta(InputStream is) {
        // OTA progress statuses are fed back through doBleCallback, so listeners receive them like
        // any other status.
        otaManager.start(is, bleConnection.getBluetoothGatt(), new BleCallback() {
            @Override
            public void callback(BleStatus bleState, Object bleStatusValue) {
                doBleCallback(bleState, bleStatusValue);
            }
        });
    }

    @Override
    public void getBatteryLevel() {
        bleActionManager.getBatteryLevel();
    }

    @Override
    public byte[] getUnitByte(UnitType unitType) {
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
            default:
                break;
        }
        return data;
    }

    @Override
    public byte[] getVoiceByte(VoiceType voiceType) {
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
            default:
                break;
        }
        return data;
    }

    /**
     * 提醒
     */
    @Override
    public void triggerBeep() {
        bleActionManager.triggerBeep();
    }

    /**
     * 进入调试模式
     */
    @Override
    public void enterDebug() {
        bleActionManager.enterDebug();
    }

    /**
     * 退出调试模式
     */
    @Override
    public void quitDebug() {
        bleActionManager.quitDebug();
    }

    @Override
    public void doOta(InputStream is) {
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
        // The bytes come from getUnitByte, so an unmapped unit passes null to the action manager;
        // setVoice below does the same with getVoiceByte.
        bleActionManager.setUnit(getUnitByte(unitType));
    }

    @Override
    public void setVoice(VoiceType voiceType) {
        bleActionManager.setVoice(getVoiceByte(voiceType));
    }

    //添加不允许升级的版本
    @Override
    public void addAbandonVersions(String version) {
        abandonVersions.add(version);
    }

    @Override
    public boolean isDoingOTA() {
        return otaManager.isTransferring();
    }

    @Override
    public DeviceType getDeviceType() {
        return this.deviceType;
    }

    private boolean hasPermission(Context context) {
        // Both coarse and fine location must be granted for this to return true.
        boolean granted = PermissionRequestManager.getInstance()
                .checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                && PermissionRequestManager.getInstance()
                .checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        Logger.i("ble hasPermission : " + granted);
        return granted;
    }

    private boolean isBleEnable() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    private void logGps() {
        // Only logs whether the GPS provider is on; the result blocks neither scanning nor
        // connecting.
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            Logger.i("ble is GPS enable : " + lm.isProviderEnabled(LocationManager.GPS_PROVIDER));
        }
    }

}
