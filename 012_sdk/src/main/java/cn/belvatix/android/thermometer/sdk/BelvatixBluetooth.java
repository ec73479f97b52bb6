/*
 * Binds the auto-connect BLE service for a signed-in user, reconnects to the last saved device
 * address or falls back to a scan, and relays the service's status events to the SDK callback.
 * connect must run first: it stores the Context that the service connection, the event handler and
 * the upload helpers later read. Binding leads to onServiceConnected, which registers the event
 * handler. Each measured temperature is uploaded for the session's member and forwarded, and the
 * start of a measurement uploads device details. disconnect unbinds, destroys and forgets the
 * service, so later disconnect or getDeviceInfo calls throw until connect runs again.
 */
package cn.belvatix.android.thermometer.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.belvatix.android.thermometer.ble.BleAutoConnectService;
import cn.belvatix.android.thermometer.ble.BleCallback;
import cn.belvatix.android.thermometer.ble.exceptions.BleException;
import cn.belvatix.android.thermometer.ble.model.Temperature;
import cn.belvatix.android.thermometer.ble.utils.BatteryServiceUtil;
import cn.belvatix.android.thermometer.ble.utils.DeviceInformationServiceUtil;
import cn.belvatix.android.thermometer.device.network.DeviceRestServerImpl;
import cn.belvatix.android.thermometer.device.network.IDeviceRestServer;
import cn.belvatix.android.thermometer.device.storage.DeviceInfo;
import cn.belvatix.android.thermometer.network.basic.ICallback;
import cn.belvatix.android.thermometer.network.basic.Response;
import cn.belvatix.android.thermometer.temperature.controller.TemperatureManager;
import cn.belvatix.be.exception.BelvatixException;
import cn.belvatix.be.model.DeviceType;

import com.basic.util.TimeUtil;
import com.orhanobut.logger.Logger;

class BelvatixBluetooth {
    /**
     * Set through BelvatixSDK.registerCallback and shared with BelvatixUser; while it is null,
     * every use is skipped and events are only logged.
     */
    private BelvatixSDK.BelvatixCallback callback;

    void setCallback(BelvatixSDK.BelvatixCallback callback) {
        this.callback = callback;
    }

    private Context context;
    private BleAutoConnectService bleService;

    private final IDeviceRestServer deviceRestServer = new DeviceRestServerImpl();

    void connect(Context context) throws BelvatixException {
        // A user id of zero or below means no session has been saved by createUser or signIn, so
        // binding is refused.
        if(SessionStore.getInstance().getUserId(context) <= 0) {
            throw new BelvatixException("no auth, signIn first!");
        }
        // Kept because the service connection and bleCallback run later, outside this call, and
        // read session storage through this Context.
        this.context = context;
        Logger.d("connect");
        // BIND_AUTO_CREATE creates the service if needed; binding finishes asynchronously in
        // onServiceConnected, so connect returns before any device is linked.
        context.bindService(new Intent(context, BleAutoConnectService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.d("onServiceConnected");
            bleService = ((BleAutoConnectService.LocalBinder) service).getService();
            // A service that is already linked is reported to the callback at once; otherwise the
            // link is reported later through the CONNECTED event.
            if (!bleService.isConnected()) {
                try {
                    // The address saved by an earlier CONNECTED event is tried first; if the
                    // service rejects it with a BleException, a scan starts instead.
                    final String address = SessionStore.getInstance().getDeviceAddress(context);
                    bleService.connect(address);
                    Logger.d("address : " + address + " is in cache");
                } catch (BleException e) {
                    bleService.startScan("BONGMI");
                    Logger.d(e.getMessage());
                }
            } else {
                if(callback != null) callback.connect();
            }
            // Registered on both branches, after the connect attempt; being a single field
            // instance, it is the same object that disconnect unregisters.
            addBleCallback(bleCallback);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.d("onServiceDisconnected");
        }
    };

    private void addBleCallback(BleCallback bleCallback) {
        if (bleService != null) {
            bleService.registerBleCallback(bleCallback);
        }
    }

    private void removeBleCallback(BleCallback bleCallback) {
        if (bleService != null) {
            bleService.unregisterBleCallback(bleCallback);
        }
    }

    /**
     * Receives every status from the service, acts on the ones the SDK uses, and logs one line
     * built from the status name, its payload and a per-case note.
     */
    private final BleCallback bleCallback = new BleCallback() {
        @Override
        public void callback(BleStatus status, Object obj) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(status.name()).append(": ").append(obj).append("\n");

            switch (status) {
                case CONNECTED:
                    if(callback != null) callback.connect();
                    // save address
                    SessionStore.getInstance().saveDeviceAddress(context, obj.toString());
                    stringBuffer.append("connect device: ").append(obj).append("\n");
                    break;
                case DISCONNECTED:
                    if(callback != null) callback.disconnect();
                    stringBuffer.append("disconnect \n");
                    break;
                case MEASURE_GET:
                    // The payload is cast to Temperature and uploaded before it is forwarded to
                    // the callback.
                    Temperature temperature = (Temperature) obj;
                    uploadTemperature(temperature);
                    if(callback != null) callback.receiveTemperature(temperature);
                    stringBuffer.append("get temperature : ").append(obj).append("\n");
                    break;
                case MEASURE_START:
                    stringBuffer.append("measurement start: ").append("\n");
                    uploadDeviceInfo();
                    break;
                case GET_BATTERY:
                    stringBuffer.append("get battery : ").append(obj).append("\n");
                    break;
                case SET_ALARM:
                    stringBuffer.append("set alarm : ").append(obj).append("\n");
                    break;
                default:
                    break;
            }

            Logger.d(String.valueOf(stringBuffer));
        }
    };

    /**
     * Throws only when no service is bound; a device still scanning or dropped is released as well.
     */
    void disconnect(Context context) throws BelvatixException {
        // disconnect needs only a bound service, whereas getDeviceInfo also needs a live link.
        if(bleService == null) {
            throw new BelvatixException("bluetooth is not connected");
        }
        Logger.d("disconnect");
        context.unbindService(serviceConnection);
        bleService.destroy();
        // removeBleCallback checks bleService for null, so it must run before the reference is
        // cleared on the next line, or the handler would stay registered.
        removeBleCallback(bleCallback);
        bleService = null;
    }

    DeviceInfo getDeviceInfo(Context context) throws BelvatixException {
        // Both a bound service and a live link are required here.
        if(bleService == null || !bleService.isConnected()) {
            throw new BelvatixException("bluetooth is not connected");
        }
        DeviceInfo deviceInfo = new DeviceInfo();
        // The address comes from session storage, meaning the last device that reported CONNECTED.
        deviceInfo.setAddress(SessionStore.getInstance().getDeviceAddress(context));
        deviceInfo.setBattery(BatteryServiceUtil.getBatteryLevel(context));
        deviceInfo.setVersion(DeviceInformationServiceUtil.getFirmwareVersion(context));
        Logger.d("getDeviceInfo : " + deviceInfo.toString());
        return deviceInfo;
    }

    private void uploadTemperature(Temperature temperature) {
        cn.belvatix.be.model.Temperature uploadValue = new cn.belvatix.be.model.Temperature();
        uploadValue.setTimestamp(temperature.getMeasureTimestamp());
        // isCalculate picks the field: a calculated reading sets the accurate result, any other
        // sets the real result, and the other field is left unset; the int value is narrowed to
        // short on both paths.
        if(temperature.isCalculate()) {
            uploadValue.setAccurateResult((short)temperature.getTemperatureInt());
        } else {
            uploadValue.setRealResult((short)temperature.getTemperatureInt());
        }
        // The reading is uploaded under the member id stored by sign-in or account creation.
        TemperatureManager.getInstance().uploadTemperatureDirect(
                context,
                SessionStore.getInstance().getMemberId(context),
                uploadValue,
                new ICallback<Void>() {
                    @Override
                    public void onResponse(Void result, Response response) {
                    }
                    @Override
                    public void onFailure(Throwable t) {
                    }
                });
    }

    private void uploadDeviceInfo() {
        cn.belvatix.be.model.DeviceInfo deviceInfo = new cn.belvatix.be.model.DeviceInfo();
        deviceInfo.setDeviceId(SessionStore.getInstance().getDeviceAddress(context));
        deviceInfo.setDeviceType(DeviceType.BASAL_THERMOMETER);
        deviceInfo.setFirmwareVersion(DeviceInformationServiceUtil.getFirmwareVersion(context));
        deviceInfo.setHardwareVersion(DeviceInformationServiceUtil.getHardwareVersion(context));
        deviceInfo.setSerialNum(DeviceInformationServiceUtil.getSN(context));
        deviceInfo.setBatteryLevel(BatteryServiceUtil.getBatteryLevel(context));
        // The last active time is stamped as the moment the measurement started.
        deviceInfo.setLastActiveTime(TimeUtil.getTimestamp(System.currentTimeMillis()));
        deviceInfo.setUserId(SessionStore.getInstance().getUserId(context));
        deviceRestServer.uploadDeviceInfo(context, deviceInfo, new ICallback<Void>() {
            @Override
            public void onResponse(Void result, Response response) {
            }
            @Override
            public void onFailure(Throwable t) {
            }
        });

    }

}
