/*
 * Binds the app to BleAutoConnectService and turns the service's status events into
 * BelvatixCallback calls. connect checks the sign-in and starts an asynchronous bind.
 * onServiceConnected stores the service, tries the cached device address or falls back to a scan,
 * and registers bleCallback. bleCallback forwards connection changes and temperature readings.
 * bleService is the state the methods share: it is set on connection and cleared by disconnect or
 * onServiceDisconnected. disconnect and getDeviceInfo both test it.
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
import cn.belvatix.android.thermometer.ble.exceptions.BleException;
import cn.belvatix.android.thermometer.ble.model.AlarmTimeModel;
import cn.belvatix.android.thermometer.ble.model.Temperature;
import cn.belvatix.android.thermometer.ble.utils.BatteryServiceUtil;
import cn.belvatix.android.thermometer.ble.utils.DeviceInformationServiceUtil;
import cn.belvatix.android.thermometer.device.controller.DeviceManager;
import cn.belvatix.android.thermometer.device.storage.DeviceInfo;
import cn.belvatix.android.thermometer.user.controller.UserBusinessManager;
import cn.belvatix.be.exception.BelvatixException;

class SdkBluetoothController {

    /**
     * May be null, and each use checks it first.
     */
    private BelvatixSDK.BelvatixCallback callback;

    private BleAutoConnectService bleService;

    void setCallback(BelvatixSDK.BelvatixCallback callback) {
        this.callback = callback;
    }

    void connect(Context context) throws BelvatixException {

        // A user id of zero or below counts as not signed in, and the method throws before any
        // binding.
        if (UserBusinessManager.getInstance().getUserId() > 0) {

            Log.d(BelvatixSDK.TAG, "connect");

            // Binding is asynchronous, so this returns before the service is available. The
            // outcome comes through serviceConnection, and BIND_AUTO_CREATE starts the service if
            // it is not running.
            context.bindService(new Intent(context, BleAutoConnectService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        } else {
            throw new BelvatixException("no auth, login first!");
        }

    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            Log.d(BelvatixSDK.TAG, "onServiceConnected");

            // The cast relies on the service returning its in-process LocalBinder.
            bleService = ((BleAutoConnectService.LocalBinder) service).getService();

            // If the service already holds a connection, the listener is told at once instead of
            // waiting for a CONNECTED event.
            if (!bleService.isConnected()) {

                try {

                    bleService.connect(DeviceManager.getInstance().getAddress());

                    Log.d(BelvatixSDK.TAG, "address : "+ DeviceManager.getInstance().getAddress()+" is in cache");

                } catch (BleException e) {

                    // When connecting to the cached address throws BleException, this starts a
                    // scan with the given name filter instead.
                    bleService.startScan("BONGMI");

                    Log.d(BelvatixSDK.TAG, e.getMessage());
                }

            } else {
                if (callback != null) {
                    callback.connect();
                }
            }

            // Registered in both branches, so later status events reach bleCallback whether the
            // device was already connected or not.
            addBleCallback(bleCallback);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            Log.d(BelvatixSDK.TAG, "onServiceDisconnected");

            // Android calls this when the bound service is lost unexpectedly. bleCallback is
            // removed before bleService is nulled because the helper does nothing once the field
            // is null.
            bleService.destroy();

            removeBleCallback(bleCallback);

            bleService = null;
        }
    };

    /**
     * Both helpers do nothing when no service is bound.
     */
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
     * Every status produces a log line with its name and payload. Only CONNECTED, DISCONNECTED and
     * MEASURE_GET reach the listener; the others are logged only.
     */
    private final BleCallback bleCallback = new BleCallback() {
        @Override
        public void callback(BleStatus status, Object object) {

            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(status.name())
                            .append(": ")
                            .append(object)
                            .append("\n");

            switch (status){

                case CONNECTED:

                    if (callback != null) {
                        callback.connect();
                    }

                    stringBuffer.append("connect device: ")    //收到具体的信息，如温度、电池等
                                    .append(object)
                                    .append("\n");

                    break;

                case DISCONNECTED:

                    if (callback != null) {
                        callback.disconnect();
                    }

                    stringBuffer.append("disconnect \n");
                    break;

                case SET_ALARM:

                    stringBuffer.append("set alarm : ")
                                    .append(object)
                                    .append("\n");
                    break;

                case GET_BATTERY:

                    stringBuffer.append("get battery : ")
                                    .append(object)
                                    .append("\n");
                    break;

                case MEASURE_START:

                    stringBuffer.append("measurement start: ")
                                    .append("\n");
                    break;

                case MEASURE_GET:

                    if (callback != null) {

                        // For MEASURE_GET the payload is cast to Temperature, and its timestamp,
                        // integer value and flag are passed through unchanged.
                        Temperature temperature = (Temperature)object;

                        callback.receiveTemperature(temperature.getMeasureTimestamp(), temperature.getTemperatureInt(), temperature.getCalculateFlag() != 0);
                    }

                    stringBuffer.append("get temperature : ")
                            .append(object)
                            .append("\n");

                    break;
            }
            Log.d(BelvatixSDK.TAG, String.valueOf(stringBuffer));
        }
    };

    /**
     * Unbinds any bound service, connected or still scanning, and clears bleService, since
     * unbinding does not trigger onServiceDisconnected.
     */
    void disconnect(Context context) throws BelvatixException {

        // bleService stays null from connect until onServiceConnected runs, so calling this in
        // that gap throws.
        if (bleService != null) {

            Log.d(BelvatixSDK.TAG, "disconnect");

            context.unbindService(serviceConnection);
            bleService = null;

        } else {
            throw new BelvatixException("bluetooth is not connected");
        }
    }

    /**
     * Needs a bound service that also reports a live connection; otherwise it throws.
     */
    DeviceInfo getDeviceInfo(Context context) throws BelvatixException {

        if (bleService != null && bleService.isConnected()) {

            DeviceInfo deviceInfo = new DeviceInfo();

            deviceInfo.setAddress(DeviceManager.getInstance().getAddress());

            // The alarm is read from stored settings through AlarmTimeModel and converted by
            // getShow. Battery and firmware version come from helper utilities given the context,
            // not from bleService.
            deviceInfo.setAlarm(AlarmTimeModel.getShow(AlarmTimeModel.getSingle(context)));

            deviceInfo.setBattery(BatteryServiceUtil.getBatteryLevel(context));

            deviceInfo.setVersion(DeviceInformationServiceUtil.getFirmwareVersion(context));

            Log.d(BelvatixSDK.TAG, "getDeviceInfo : "+deviceInfo.toString());

            return deviceInfo;

        } else {
            throw new BelvatixException("bluetooth is not connected");
        }
    }

}
