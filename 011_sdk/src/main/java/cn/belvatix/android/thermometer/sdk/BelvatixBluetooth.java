/*
 * Runs one Bluetooth thermometer session for the SDK. connect binds a BLE service chosen by
 * thermometer type, and once the bind completes the service connection reuses a live link,
 * reconnects to a cached address, or scans by name to pair. A single BleCallback then reacts to
 * service events: it caches a scanned address and reconnects, passes connect, disconnect and
 * temperature events to the registered BelvatixCallback, and uploads device info and each
 * temperature to the server. connect and the bind set the context and bleService fields and
 * disconnect clears them, so setUnit and getDeviceInfo only work between the two.
 */
package cn.belvatix.android.thermometer.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import cn.belvatix.android.thermometer.ble.BleAutoConnectService;
import cn.belvatix.android.thermometer.ble.BleCallback;
import cn.belvatix.android.thermometer.ble.EarmoBleService;
import cn.belvatix.android.thermometer.ble.model.Temperature;
import cn.belvatix.android.thermometer.ble.utils.BatteryServiceUtil;
import cn.belvatix.android.thermometer.ble.utils.DeviceInformationServiceUtil;
import cn.belvatix.android.thermometer.device.network.DeviceRestServerImpl;
import cn.belvatix.android.thermometer.device.network.IDeviceRestServer;
import cn.belvatix.android.thermometer.device.storage.DeviceInfo;
import cn.belvatix.android.thermometer.network.basic.ICallback;
import cn.belvatix.android.thermometer.network.basic.Response;
import cn.belvatix.android.thermometer.sdk.BelvatixSDK.BelvatixCallback;
import cn.belvatix.android.thermometer.sdk.BelvatixSDK.ThermometerType;
import cn.belvatix.android.thermometer.temperature.Utils;
import cn.belvatix.android.thermometer.temperature.controller.TemperatureManager;
import cn.belvatix.be.exception.BelvatixException;
import cn.belvatix.be.model.DeviceType;

import com.basic.util.TimeUtil;
import com.orhanobut.logger.Logger;

class BelvatixBluetooth {

    /**
     * Set by connect and nulled by disconnect; the bind handler, the BLE callback and both uploads
     * read it for SessionCache and server calls.
     */
    private Context context;
    private ThermometerType deviceType;
    /**
     * Taken from the binder in onServiceConnected, so it stays null from connect until the bind
     * completes; the public paths check it before use.
     */
    private BleAutoConnectService bleService;
    /**
     * May be null; each place that forwards to it checks first.
     */
    private BelvatixCallback callback;
    private final IDeviceRestServer restServer = new DeviceRestServerImpl();


    void setCallback(BelvatixCallback callback) {
        this.callback = callback;
    }

    void connect(Context context, ThermometerType type) throws BelvatixException {
        // A user id of zero or less means no signed-in user, so binding is refused before any
        // field changes.
        if (SessionCache.getInstance().getUserId(context) <= 0) {
            throw new BelvatixException("no auth, signIn first!");
        }
        this.context = context;
        this.deviceType = type;
        Logger.d("connect : " + type);
        Class clz;
        // Only EARMO binds EarmoBleService; FEMOMETER and any other value fall back to
        // BleAutoConnectService, and onServiceConnected casts the binder to
        // BleAutoConnectService.LocalBinder in every case.
        switch (type) {
            case FEMOMETER:
                clz = BleAutoConnectService.class;
                break;
            case EARMO:
                clz = EarmoBleService.class;
                break;
            default:
                clz = BleAutoConnectService.class;
        }
        Intent gattServiceIntent = new Intent(context, clz);
        // BIND_AUTO_CREATE starts the service if needed. The rest of setup happens later in
        // onServiceConnected, so connect returns before any link exists.
        context.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Logger.d("onServiceConnected");
            bleService = ((BleAutoConnectService.LocalBinder) iBinder).getService();
            // An existing link is reported to the app at once. Otherwise an empty cached address
            // means nothing has been paired yet, so a name scan starts; a cached address is
            // reconnected directly.
            if (!bleService.isConnected()) {
                String address = SessionCache.getInstance().getDeviceAddress(context);

                if (TextUtils.isEmpty(address)) {
                    // The scan name follows deviceType: EARMO scans for "BONGMI-ET", while
                    // FEMOMETER and the default scan for "BONGMI".
                    switch (deviceType) {
                        case FEMOMETER:
                            bleService.scanToPair("BONGMI");
                            break;
                        case EARMO:
                            bleService.scanToPair("BONGMI-ET");
                            break;
                        default:
                            bleService.scanToPair("BONGMI");
                    }
                } else {
                    bleService.scanToConnect(address, true);
                    Logger.d("address : " + address + " is in cache");
                }
            } else {
                if (callback != null) {
                    callback.connect();
                }
            }
            // Registered in every branch, after the scan or connect call has been issued.
            addBleCallback(bleCallback);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only logs; bleService keeps its old reference until disconnect clears it.
            Logger.d("onServiceDisconnected");
        }
    };

    private void addBleCallback(BleCallback callback) {
        if (bleService != null) {
            bleService.registerBleCallback(callback);
        }
    }

    private void removeBleCallback(BleCallback callback) {
        if (bleService != null) {
            bleService.unregisterBleCallback(callback);
        }
    }

    /**
     * Handles every status from the bound service; result gathers a log line per event and is
     * logged once at the end.
     */
    private final BleCallback bleCallback = new BleCallback() {
        @Override
        public void callback(BleCallback.BleStatus status, Object extra) {
            StringBuffer result = new StringBuffer();
            result.append(status.name()).append(": ").append(extra).append("\n");
            switch (status) {
                case SCAN_SUC:
                    // SCAN_SUC's extra is taken as the found device's address. It is cached so
                    // later connects skip the scan, then read back and connected with the same
                    // flag as the cached-address path.
                    SessionCache.getInstance().saveDeviceAddress(context, extra.toString());
                    bleService.scanToConnect(SessionCache.getInstance().getDeviceAddress(context), true);
                    result.append("scan device: ").append(extra).append("\n");
                    break;
                case CONNECTED:
                    if (callback != null) {
                        callback.connect();
                    }
                    result.append("connect device: ").append(extra).append("\n");
                    break;
                case MEASURE_START:
                    result.append("measurement start: ").append("\n");
                    // Device info is uploaded at the start of every measurement.
                    uploadDeviceInfo();
                    break;
                case MEASURE_GET:
                    // MEASURE_GET's extra must be a Temperature or the cast throws; the reading is
                    // uploaded before the app callback receives it.
                    Temperature temperature = (Temperature) extra;
                    uploadTemperature(temperature);
                    if (callback != null) {
                        callback.receiveTemperature(temperature);
                    }
                    result.append("get temperature : ").append(extra).append("\n");
                    break;
                // Battery, alarm and unit events are only logged.
                case GET_BATTERY:
                    result.append("get battery : ").append(extra).append("\n");
                    break;
                case SET_ALARM:
                    result.append("set alarm : ").append(extra).append("\n");
                    break;
                case DISCONNECTED:
                    if (callback != null) {
                        callback.disconnect();
                    }
                    result.append("disconnect \n");
                    break;
                case GET_UNIT:
                    result.append("get unit : ").append(extra).append("\n");
                    break;
                default:
                    break;
            }

            Logger.d(String.valueOf(result));
        }
    };

    /**
     * The stored context is cleared once unbound, so a second call does not unbind again. Dropping
     * bleService stops setUnit and getDeviceInfo until the next bind.
     */
    void disconnect() throws BelvatixException {
        Logger.d("disconnect");
        if (context != null) {
            context.unbindService(serviceConnection);
            context = null;
        }
        // The callback is unregistered and the reference dropped, so a later connect registers
        // bleCallback on the newly bound service.
        if (bleService != null) {
            removeBleCallback(bleCallback);
            bleService.destroy();
            bleService = null;
        }
    }


    void setUnit(boolean isCentigrade) throws BelvatixException {
        // Needs both a bound service and a live link; otherwise the caller gets an exception, not
        // a silent no-op.
        if (bleService != null && bleService.isConnected()) {
            bleService.setUnit(isCentigrade);
        } else {
            throw new BelvatixException("bluetooth is not connected");
        }
    }

    DeviceInfo getDeviceInfo(Context context) throws BelvatixException {
        if (bleService != null && bleService.isConnected()) {
            // The address comes from the session cache; battery, firmware version and unit are
            // read through the utility classes with the passed context, not the stored one.
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setAddress(SessionCache.getInstance().getDeviceAddress(context));
            deviceInfo.setBattery(BatteryServiceUtil.getBatteryLevel(context));
            deviceInfo.setVersion(DeviceInformationServiceUtil.getFirmwareVersion(context));
            deviceInfo.setCentigrade(Utils.isUnitCentigrade(context));
            Logger.d("getDeviceInfo : " + deviceInfo.toString());
            return deviceInfo;
        } else {
            throw new BelvatixException("bluetooth is not connected");
        }
    }

    private void uploadTemperature(Temperature temperature) {
        cn.belvatix.be.model.Temperature serverTemperature = Utils.generateServerTemperature(temperature);
        // Uploads under getUploadUserId rather than getUserId; both handlers are empty, so success
        // or failure is never reported.
        TemperatureManager.getInstance().uploadTemperatureDirect(context, SessionCache.getInstance().getUploadUserId(context),
                serverTemperature, new ICallback<Void>() {
                    @Override
                    public void onResponse(Void result, Response response) {

                    }

                    @Override
                    public void onFailure(Throwable e) {

                    }
                });
    }

    private void uploadDeviceInfo() {
        cn.belvatix.be.model.DeviceInfo deviceInfo = new cn.belvatix.be.model.DeviceInfo();
        deviceInfo.setDeviceId(SessionCache.getInstance().getDeviceAddress(context));
        // The device type is always BASAL_THERMOMETER, whichever ThermometerType was connected.
        deviceInfo.setDeviceType(DeviceType.BASAL_THERMOMETER);
        deviceInfo.setFirmwareVersion(DeviceInformationServiceUtil.getFirmwareVersion(context));
        deviceInfo.setHardwareVersion(DeviceInformationServiceUtil.getHardwareVersion(context));
        deviceInfo.setSerialNum(DeviceInformationServiceUtil.getSN(context));
        deviceInfo.setBatteryLevel(BatteryServiceUtil.getBatteryLevel(context));
        // The last active time is the current moment, converted by TimeUtil.getTimestamp.
        deviceInfo.setLastActiveTime(TimeUtil.getTimestamp(System.currentTimeMillis()));
        deviceInfo.setUserId(SessionCache.getInstance().getUserId(context));
        // Sent with the stored context; as with temperature uploads, the result is ignored.
        restServer.uploadDeviceInfo(context, deviceInfo, new ICallback<Void>() {
            @Override
            public void onResponse(Void result, Response response) {

            }

            @Override
            public void onFailure(Throwable e) {

            }
        });
    }

}
