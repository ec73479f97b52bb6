/*
 * Connection layer behind BelvatixSDK: connect checks that a user id is set, then binds
 * BleAutoConnectService. Binding completes asynchronously in serviceConnection, which stores the
 * service and registers bleCallback. bleCallback forwards status events to the SDK callback and
 * logs each one. The bleService field is the shared state: disconnect and getDeviceInfo throw
 * while it is null, so a caller should wait for the connect() callback before using them.
 */
package cn.belvatix.android.thermometer.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import cn.belvatix.android.thermometer.ble.BleAutoConnectService;
import cn.belvatix.android.thermometer.ble.BleCallback;
import cn.belvatix.android.thermometer.ble.model.AlarmTimeModel;
import cn.belvatix.android.thermometer.ble.model.Temperature;
import cn.belvatix.android.thermometer.ble.utils.BatteryServiceUtil;
import cn.belvatix.android.thermometer.ble.utils.DeviceInformationServiceUtil;
import cn.belvatix.android.thermometer.device.controller.DeviceManager;
import cn.belvatix.android.thermometer.device.storage.DeviceInfo;
import cn.belvatix.android.thermometer.user.controller.UserBusinessManager;
import cn.belvatix.be.exception.BelvatixException;

/**
 * Binds to BleAutoConnectService and turns its BLE status events into BelvatixCallback calls.
 */
class BleConnectionManager {
    /**
     * May stay null; every forward checks it, so events before registerCallback are only logged.
     */
    private BelvatixSDK.BelvatixCallback callback;

    void setCallback(BelvatixSDK.BelvatixCallback callback) {
        this.callback = callback;
    }

    void connect(Context context) {
        // A user id of zero or less is taken as not logged in, so nothing is bound.
        if (UserBusinessManager.getInstance().getUserId() <= 0) {
            throw new BelvatixException("no auth, login first!");
        }

        Log.d(BelvatixSDK.TAG, "connect");
        // Returns at once; bleService stays null until onServiceConnected runs, so getDeviceInfo
        // called straight after connect throws.
        context.bindService(new Intent(context, BleAutoConnectService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(BelvatixSDK.TAG, "onServiceConnected");
            // The cast only works when the service returns its own LocalBinder.
            bleService = ((BleAutoConnectService.LocalBinder) iBinder).getService();
            registerBleCallback(bleCallback);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(BelvatixSDK.TAG, "onServiceDisconnected");
            // Runs when the bound service is lost without unbind; clearing the field afterwards
            // makes later SDK calls throw instead of using the lost service.
            bleService.destroy();
            unregisterBleCallback(bleCallback);
            bleService = null;
        }
    };

    /**
     * Set only in onServiceConnected; cleared by onServiceDisconnected and disconnect.
     */
    private BleAutoConnectService bleService;

    private void registerBleCallback(BleCallback bleCallback) {
        // Without a bound service, registering or unregistering does nothing.
        if (bleService != null) {
            bleService.registerBleCallback(bleCallback);
        }
    }

    private void unregisterBleCallback(BleCallback bleCallback) {
        if (bleService != null) {
            bleService.unregisterBleCallback(bleCallback);
        }
    }

    private final BleCallback bleCallback = new BleCallback() {
        @Override
        public void callback(BleStatus status, final Object data) {
            // Collects one log entry per event: a header of the status name and data, then the
            // case's detail line.
            final StringBuffer buffer = new StringBuffer();
            buffer.append(status.name()).append(": ").append(data).append("\n");

            switch (status) {
                case CONNECTED:
                    if (callback != null) {
                        callback.connect();
                    }
                    buffer.append("connect device: ").append(data).append("\n");
                    break;

                case DISCONNECTED:
                    if (callback != null) {
                        callback.disconnect();
                    }
                    buffer.append("disconnect \n");
                    break;

                case MEASURE_START:
                    buffer.append("measurement start: ").append("\n");
                    break;

                // Here data must be a Temperature. It is cast only when a callback is set. A
                // calculate flag of 0 gives false and 1 gives true.
                case MEASURE_GET:
                    if (callback != null) {
                        Temperature temperatureData = (Temperature) data;
                        callback.receiveTemperature(temperatureData.getMeasureTimestamp(), temperatureData.getTemperatureInt(), (temperatureData.getCalculateFlag() != 0));
                    }
                    buffer.append("get temperature : ").append(data).append("\n");
                    break;

                case SET_ALARM:
                    buffer.append("set alarm : ").append(data).append("\n");
                    break;

                case GET_BATTERY:
                    buffer.append("get battery : ").append(data).append("\n");
                    break;

                // Other statuses get only the header line in the log.
                default:
                    break;
            }

            Log.d(BelvatixSDK.TAG, String.valueOf(buffer));
        }
    };

    /**
     * Throws when no service is bound, so it cannot be used to cancel a bind still pending; a
     * device still scanning or dropped is released as well. Unbinding does not trigger
     * onServiceDisconnected, so bleService is cleared here.
     */
    void disconnect(Context context) {
        if (bleService == null) {
            throw new BelvatixException("bluetooth is not connected");
        }

        Log.d(BelvatixSDK.TAG, "disconnect");
        context.unbindService(serviceConnection);
        bleService = null;
    }

    DeviceInfo getDeviceInfo(Context context) {
        // A bound service alone is not enough; the service must also report a live device link.
        if (bleService == null || !bleService.isConnected()) {
            throw new BelvatixException("bluetooth is not connected");
        }

        // Each call builds a new DeviceInfo. The address comes from DeviceManager, the alarm from
        // AlarmTimeModel, and the battery and firmware values from the two service utilities.
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setAddress(DeviceManager.getInstance().getAddress());
        deviceInfo.setAlarm(AlarmTimeModel.getShow(AlarmTimeModel.getSingle(context)));
        deviceInfo.setBattery(BatteryServiceUtil.getBatteryLevel(context));
        deviceInfo.setVersion(DeviceInformationServiceUtil.getFirmwareVersion(context));

        Log.d(BelvatixSDK.TAG, "getDeviceInfo : " + deviceInfo.toString());
        return deviceInfo;
    }
}
