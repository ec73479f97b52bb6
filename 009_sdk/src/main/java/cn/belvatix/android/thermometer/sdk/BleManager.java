/*
 * Binds the auto-connect Bluetooth service for a signed-in user and turns its status events into
 * SDK callbacks, cached state and background uploads. connect checks the cached user id, stores
 * the context and requests a bind. When the bind completes, the service connection either starts a
 * scan or reports an existing link, and then registers the single BleCallback. That callback saves
 * scanned addresses, forwards connect, disconnect and temperature events, and uploads device info
 * and readings without waiting for the result. getDeviceInfo and disconnect need a bound service,
 * so they only succeed after connect's bind has completed.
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
import cn.belvatix.android.thermometer.ble.model.Temperature;
import cn.belvatix.android.thermometer.ble.utils.BatteryServiceUtil;
import cn.belvatix.android.thermometer.ble.utils.DeviceInformationServiceUtil;
import cn.belvatix.android.thermometer.device.network.DeviceRestServerImpl;
import cn.belvatix.android.thermometer.device.network.IDeviceRestServer;
import cn.belvatix.android.thermometer.device.storage.DeviceInfo;
import cn.belvatix.android.thermometer.network.basic.ICallback;
import cn.belvatix.android.thermometer.temperature.Utils;
import cn.belvatix.android.thermometer.temperature.controller.TemperatureManager;
import cn.belvatix.be.exception.BelvatixException;
import cn.belvatix.be.model.DeviceType;

import com.basic.util.TimeUtil;
import com.orhanobut.logger.Logger;

class BleManager {

    /**
     * Assigned only in onServiceConnected and cleared in disconnect; null means no service is
     * bound, which getDeviceInfo and disconnect report as an exception.
     */
    private BleAutoConnectService bleService;
    private final IDeviceRestServer deviceRestServer = new DeviceRestServerImpl();

    /**
     * Context from the latest connect call; the service connection, the event callback and both
     * upload helpers read it, so it stays null until connect has run.
     */
    private Context context;
    private BelvatixSDK.BelvatixCallback callback;
    void setCallback(BelvatixSDK.BelvatixCallback belvatixCallback) {
        this.callback = belvatixCallback;
    }

    /**
     * Binding is asynchronous: returning normally only means bindService was requested, and the
     * real outcome arrives later in onServiceConnected or through the callback. BIND_AUTO_CREATE
     * starts the service if it is not already running.
     */
    void connect(Context context) throws BelvatixException {
        //如果没有登录，需要先登录才能操作蓝牙
        if(CacheManager.getInstance().getUserId(context) <= 0) {
            throw new BelvatixException("no auth, signIn first!");
        }

        this.context = context;
        Logger.d("connect");
        Intent gattServiceIntent = new Intent(context, BleAutoConnectService.class);
        context.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Logger.d("onServiceConnected");
            // The cast expects the service's LocalBinder; any other binder type would throw
            // ClassCastException here.
            bleService = ((BleAutoConnectService.LocalBinder) iBinder).getService();
            if (!bleService.isConnected()) {
                // An empty cached address means no device has been paired yet, so a scan by name
                // looks for a new one; otherwise the service reconnects directly to the stored
                // address.
                String address = CacheManager.getInstance().getAddress(context);
                if(TextUtils.isEmpty(address)) {
                    bleService.scanToPair("BONGMI");
                }else {
                    bleService.scanToConnect(address, true);
                    Logger.d("address : " + address + " is in cache");
                }
            }
            else {
                // If the service already holds a link, no CONNECTED event follows, so the SDK
                // callback is fired here instead.
                if (callback != null) {
                    callback.connect();
                }
            }
            // Registered on every bind, in both branches, so later status events reach this
            // manager; disconnect removes it again.
            registerBleCallback(bleCallback);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Logger.d("onServiceDisconnected");
        }
    };

    private void registerBleCallback(BleCallback callback) {
        if(bleService != null) {
            bleService.registerBleCallback(callback);
        }
    }

    private void unregisterBleCallback(BleCallback callback) {
        if(bleService != null) {
            bleService.unregisterBleCallback(callback);
        }
    }

    private final BleCallback bleCallback = new BleCallback() {

        @Override
        public void callback(BleStatus status, Object data) {
            StringBuffer msg = new StringBuffer();
            msg.append(status.name()).append(": ").append(data).append("\n");

            switch (status) {
                case SCAN_SUC:
                    // Persisting the scanned address makes the next bind reconnect directly rather
                    // than scanning to pair; CacheManager.logout clears it.
                    CacheManager.getInstance().saveAddress(context, data.toString());
                    msg.append("scan device: ").append(data).append("\n");
                    break;

                case CONNECTED:
                    if (callback != null) {
                        callback.connect();
                    }
                    msg.append("connect device: ").append(data).append("\n");
                    break;

                case DISCONNECTED:
                    if (callback != null) {
                        callback.disconnect();
                    }
                    msg.append("disconnect ").append("\n");
                    break;

                case GET_BATTERY:
                    msg.append("get battery : ").append(data).append("\n");
                    break;

                case SET_ALARM:
                    msg.append("set alarm : ").append(data).append("\n");
                    break;

                case MEASURE_START:
                    msg.append("measurement start: ").append("\n");
                    // Device info is uploaded again on each MEASURE_START event, with the values
                    // read at that moment.
                    uploadDeviceInfo();
                    break;

                case MEASURE_GET:
                    Temperature temperature = (Temperature) data;
                    // The upload is started before the SDK callback runs; its result is ignored,
                    // so the callback fires whether or not the upload succeeds.
                    uploadTemperature(temperature);
                    if (callback != null) {
                        callback.receiveTemperature(temperature);
                    }
                    msg.append("get temperature : ").append(data).append("\n");
                    break;

                default:
                    break;
            }
            Logger.d(String.valueOf(msg));
        }
    };

    /**
     * The order matters: unregisterBleCallback checks bleService for null, so the field is cleared
     * only after unregistering; clearing it first would leave the callback registered.
     */
    void disconnect(Context context) throws BelvatixException {
        // Any bound service is released, connected or still scanning; with none bound this
        // throws and nothing is changed.
        if(bleService != null) {
            Logger.d("disconnect");
            context.unbindService(serviceConnection);
            bleService.destroy();
            unregisterBleCallback(bleCallback);
            bleService = null;
        }else {
            throw new BelvatixException("bluetooth is not connected");
        }
    }

    DeviceInfo getDeviceInfo(Context context) throws BelvatixException {

        // A bound service is not enough; while it is still scanning, isConnected is false and this
        // throws.
        if(bleService != null && bleService.isConnected()){

            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setAddress(CacheManager.getInstance().getAddress(context));
            // Battery and firmware are read from the util classes with the context, not from
            // bleService.
            deviceInfo.setBattery(BatteryServiceUtil.getBatteryLevel(context));
            deviceInfo.setVersion(DeviceInformationServiceUtil.getFirmwareVersion(context));
            Logger.d("getDeviceInfo : " + deviceInfo.toString());
            return deviceInfo;
        } else {
            throw new BelvatixException("bluetooth is not connected");
        }
    }

    private void uploadTemperature(Temperature temperature) {
        // Converts the BLE reading to the server model and posts it under the cached family member
        // id, which is 0 if no login has been saved.
        cn.belvatix.be.model.Temperature temp = Utils.generateServerTemperature(temperature);
        TemperatureManager.getInstance().uploadTemperatureDirect(context, CacheManager.getInstance().getFamilyMemberId(context), temp, new ICallback<Void>() {
            @Override
            public void onResponse(Void response, cn.belvatix.android.thermometer.network.basic.Response resultResponse) {
                //don't handle
            }

            @Override
            public void onFailure(Throwable throwable) {
                //don't handle
            }
        });
    }

    /**
     * Builds the server-side device record from the cached address, the device-information and
     * battery utils, the current time and the cached user id, then posts it and ignores the
     * outcome.
     */
    private void uploadDeviceInfo() {
        cn.belvatix.be.model.DeviceInfo deviceInfo = new cn.belvatix.be.model.DeviceInfo();
        deviceInfo.setDeviceId(CacheManager.getInstance().getAddress(context));
        deviceInfo.setDeviceType(DeviceType.BASAL_THERMOMETER);
        deviceInfo.setFirmwareVersion(DeviceInformationServiceUtil.getFirmwareVersion(context));
        deviceInfo.setHardwareVersion(DeviceInformationServiceUtil.getHardwareVersion(context));
        deviceInfo.setSerialNum(DeviceInformationServiceUtil.getSN(context));
        deviceInfo.setBatteryLevel(BatteryServiceUtil.getBatteryLevel(context));
        deviceInfo.setLastActiveTime(TimeUtil.getTimestamp(System.currentTimeMillis()));
        deviceInfo.setUserId(CacheManager.getInstance().getUserId(context));
        deviceRestServer.uploadDeviceInfo(context, deviceInfo, new ICallback<Void>() {
            @Override
            public void onResponse(Void response, cn.belvatix.android.thermometer.network.basic.Response resultResponse) {
                //don't handle
            }

            @Override
            public void onFailure(Throwable throwable) {
                //don't handle
            }
        });
    }
}
