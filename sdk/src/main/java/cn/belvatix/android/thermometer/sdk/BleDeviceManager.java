/*
 * Drives one BLE thermometer for the SDK: connect checks for a signed-in user, initialises the BLE
 * layer, then either connects to the address cached by CacheManager or starts a scan. Every device
 * event comes back through the single bleCallback, which forwards connection, disconnection and
 * temperature events to the registered BelvatixSDK callback. For device types other than
 * SMARTTHERMO, it also uploads readings and device details to the server. The bleDevice, context
 * and address fields are set by connect and read by the callback and by setUnit, getDeviceInfo and
 * disconnect, so those three throw until connect has set bleDevice.
 */
package cn.belvatix.android.thermometer.sdk;

import android.content.Context;
import android.text.TextUtils;

import cn.belvatix.android.thermometer.ble.BleCallback;
import cn.belvatix.android.thermometer.ble.BelvatixBLE;
import cn.belvatix.android.thermometer.ble.BelvatixBleDevice;
import cn.belvatix.android.thermometer.ble.exceptions.NoDeviceExistException;
import cn.belvatix.android.thermometer.ble.exceptions.NoPermissionException;
import cn.belvatix.android.thermometer.ble.exceptions.NotEnableBleException;
import cn.belvatix.android.thermometer.ble.exceptions.NotSupportBleException;
import cn.belvatix.android.thermometer.ble.model.Temperature;
import cn.belvatix.android.thermometer.ble.utils.BatteryServiceUtil;
import cn.belvatix.android.thermometer.ble.utils.DeviceInformationServiceUtil;
import cn.belvatix.android.thermometer.device.network.DeviceRestServerImpl;
import cn.belvatix.android.thermometer.device.network.IDeviceRestServer;
import cn.belvatix.android.thermometer.device.storage.DeviceInfo;
import cn.belvatix.android.thermometer.network.basic.ICallback;
import cn.belvatix.android.thermometer.network.basic.Response;
import cn.belvatix.android.thermometer.temperature.Utils;
import cn.belvatix.android.thermometer.temperature.controller.TemperatureManager;
import cn.belvatix.be.exception.BelvatixException;
import cn.belvatix.be.model.DeviceType;

import com.basic.util.TimeUtil;
import com.orhanobut.logger.Logger;

class BleDeviceManager {

    /**
     * Null until the first connect; the null check in connect uses it to decide whether the BLE
     * layer still needs init.
     */
    private BelvatixBleDevice bleDevice;
    /**
     * Shared with UserManager through BelvatixSDK.registerCallback and may stay null, so every use
     * below is null-checked.
     */
    private BelvatixSDK.BelvatixCallback callback;
    private final IDeviceRestServer deviceRestServer = new DeviceRestServerImpl();

    /**
     * Context from the last connect; the event callback and both upload helpers use it for cache
     * reads and network calls.
     */
    private Context context;
    /**
     * Address currently in use: read from the cache in connect, replaced after a successful scan,
     * and reported by getDeviceInfo and as the device id in uploadDeviceInfo.
     */
    private String address;

    /**
     * Replaces any earlier callback; events that arrive while this is null are only logged.
     */
    void setCallback(BelvatixSDK.BelvatixCallback callback) {
        this.callback = callback;
    }

    /**
     * Requires a positive cached user id, which createUser, signIn or the local sign-in store
     * through CacheManager.saveSession; an id of 0 or less throws before any BLE work.
     */
    void connect(Context context, DeviceType type) throws BelvatixException, NotSupportBleException, NoDeviceExistException, NoPermissionException, NotEnableBleException {
        if (CacheManager.getInstance().getUserId(context) <= 0) {
            throw new BelvatixException("no auth, signIn first!");
        }
        this.context = context;
        // BLE init runs only on the first connect; later connects reuse the same BelvatixBLE, even
        // with another type.
        if (bleDevice == null) {
            BelvatixBLE.getInstance().init(context, new DeviceType[]{type});
        }
        bleDevice = BelvatixBLE.getInstance().getBleDevice(type);
        // Registered before connecting or scanning, so events from either step reach bleCallback.
        bleDevice.registerBleCallback(bleCallback);
        // An empty cached address, because nothing was saved yet or sign-out cleared it, sends the
        // flow to scan; a found device comes back later as SCAN_SUC.
        address = CacheManager.getInstance().getAddress(context);
        if (!TextUtils.isEmpty(address)) {
            bleDevice.connect(address);
        } else {
            bleDevice.scan();
        }
    }

    /**
     * Single listener for all device events. The StringBuffer only builds one log line per event;
     * GET_UNIT, GET_BATTERY and SET_ALARM are just logged, while the other handled statuses call
     * out or change state.
     */
    private final BleCallback bleCallback = new BleCallback() {
        @Override
        public void callback(BleCallback.BleStatus status, Object object) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(status.name()).append(": ").append(object).append("\n");
            switch (status) {
                case MEASURE_GET:
                    // The payload is cast to Temperature, and the server upload is started before
                    // the app callback sees the reading.
                    Temperature temperature = (Temperature) object;
                    // upload temperature
                    uploadTemperature(temperature);
                    if (callback != null) {
                        callback.receiveTemperature(temperature);
                    }
                    stringBuffer.append("get temperature : ").append(object).append("\n");
                    break;
                case MEASURE_START:
                    stringBuffer.append("measurement start: ").append("\n");
                    // Device details are uploaded when a measurement starts, not when the
                    // connection is made.
                    uploadDeviceInfo();
                    break;
                case GET_UNIT:
                    stringBuffer.append("get unit : ").append(object).append("\n");
                    break;
                case GET_BATTERY:
                    stringBuffer.append("get battery : ").append(object).append("\n");
                    break;
                case DISCONNECTED:
                    if (callback != null) {
                        callback.disconnect();
                    }

                    stringBuffer.append("disconnect \n");
                    break;
                case SET_ALARM:
                    stringBuffer.append("set alarm : ").append(object).append("\n");
                    break;
                case SCAN_SUC:
                    // The scanned address is cached first and then read back, so the next connect
                    // goes straight to this device without scanning.
                    CacheManager.getInstance().saveAddress(context, object.toString());
                    address = CacheManager.getInstance().getAddress(context);
                    try {
                        bleDevice.connect(address);
                    } catch (NotEnableBleException e) {
                        // Bluetooth went off after the scan: reported as connect(false), like a
                        // failed scan.
                        e.printStackTrace();
                        if (callback != null) {
                            callback.connect(false);
                        }
                    }
                    stringBuffer.append("scan device: ").append(object).append("\n");
                    break;
                case SCAN_FAIL:
                    if (callback != null) {
                        callback.connect(false);
                    }
                    break;
                case CONNECTED:
                    if (callback != null) {
                        callback.connect(true);
                    }
                    stringBuffer.append("connect device: ").append(object).append("\n");
                    break;
                default:
                    break;
            }
            Logger.d(String.valueOf(stringBuffer));
        }
    };

    /**
     * bleDevice is not reset to null, so a later connect skips BLE init, reuses the same setup and
     * registers bleCallback again.
     */
    void disconnect() throws BelvatixException {
        Logger.d("disconnect");
        if (bleDevice == null) {
            throw new BelvatixException("ble error");
        }
        bleDevice.unregisterBleCallback(bleCallback);
        bleDevice.destroy();
    }

    /**
     * Checks run in order: device exists, is connected, and is SMARTTHERMO; true then maps to
     * UnitType.C and false to UnitType.F.
     */
    void setUnit(boolean isCentigrade) throws BelvatixException {
        if (bleDevice == null) {
            throw new BelvatixException("ble error");
        }

        if (!bleDevice.isConnected()) {
            throw new BelvatixException("bluetooth is not connected");
        }

        if (bleDevice.getDeviceType() != DeviceType.SMARTTHERMO) {
            throw new BelvatixException("only earmo can set unit");
        }

        if (isCentigrade) {
            bleDevice.setUnit(BelvatixBleDevice.UnitType.C);
        } else {
            bleDevice.setUnit(BelvatixBleDevice.UnitType.F);
        }
    }

    /**
     * Battery and firmware version come from the BLE service helpers for the current device type,
     * while the unit flag is read from Utils.isUnitCentigrade rather than from the device.
     */
    DeviceInfo getDeviceInfo(Context context) throws BelvatixException {
        if (bleDevice == null) {
            throw new BelvatixException("ble error");
        }
        if (!bleDevice.isConnected()) {
            throw new BelvatixException("bluetooth is not connected");
        }
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setAddress(address);
        deviceInfo.setBattery(BatteryServiceUtil.getBatteryLevel(context, bleDevice.getDeviceType()));
        deviceInfo.setVersion(DeviceInformationServiceUtil.getFirmwareVersion(context, bleDevice.getDeviceType()));
        deviceInfo.setCentigrade(Utils.isUnitCentigrade(context));
        Logger.d("getDeviceInfo : " + deviceInfo.toString());
        return deviceInfo;
    }

    /**
     * SMARTTHERMO readings only go to the app. Other types are converted to the server model and
     * sent for the cached family member id, with success and failure both ignored.
     */
    private void uploadTemperature(Temperature temperature) {
        if (bleDevice.getDeviceType() == DeviceType.SMARTTHERMO) {
            return;
        }
        cn.belvatix.be.model.Temperature serverTemperature = Utils.generateServerTemperature(temperature);
        TemperatureManager.getInstance().uploadTemperatureDirect(context, CacheManager.getInstance().getFamilyMemberId(context), serverTemperature, new ICallback<Void>() {
            @Override
            public void onResponse(Void t, Response response) {
            }

            @Override
            public void onFailure(Throwable e) {
            }
        });
    }

    /**
     * Builds the server device record from the cached address, BLE service reads, the cached user
     * id and the current time; like uploadTemperature it skips SMARTTHERMO and ignores the result.
     */
    private void uploadDeviceInfo() {
        if (bleDevice.getDeviceType() == DeviceType.SMARTTHERMO) {
            return;
        }
        cn.belvatix.be.model.DeviceInfo deviceInfo = new cn.belvatix.be.model.DeviceInfo();
        deviceInfo.setDeviceId(address);
        deviceInfo.setDeviceType(bleDevice.getDeviceType());
        deviceInfo.setFirmwareVersion(DeviceInformationServiceUtil.getFirmwareVersion(context, bleDevice.getDeviceType()));
        deviceInfo.setHardwareVersion(DeviceInformationServiceUtil.getHardwareVersion(context, bleDevice.getDeviceType()));
        deviceInfo.setSerialNum(DeviceInformationServiceUtil.getSN(context, bleDevice.getDeviceType()));
        deviceInfo.setBatteryLevel(BatteryServiceUtil.getBatteryLevel(context, bleDevice.getDeviceType()));
        deviceInfo.setLastActiveTime(TimeUtil.getTimestamp(System.currentTimeMillis()));
        deviceInfo.setUserId(CacheManager.getInstance().getUserId(context));
        deviceRestServer.uploadDeviceInfo(context, deviceInfo, new ICallback<Void>() {
            public void onResponse(Void t, Response response) {
            }

            public void onFailure(Throwable e) {
            }
        });
    }
}
