/*
 * Bridges a bound BLE auto-connect service to the SDK callback and the backend. When the service
 * binds, it either reports an existing link or reconnects to the cached address, scanning instead
 * if that throws. It then registers the BLE callback. That callback caches each connected address
 * and forwards link and reading events. It uploads device details when a measurement starts and
 * uploads each reading as it arrives.
 */
package cn.belvatix.android.thermometer.sdk;

import android.content.ComponentName;
import android.content.Context;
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
import cn.belvatix.android.thermometer.network.basic.ICallback;
import cn.belvatix.android.thermometer.network.basic.Response;
import cn.belvatix.android.thermometer.temperature.controller.TemperatureManager;
import cn.belvatix.be.model.DeviceInfo;
import cn.belvatix.be.model.DeviceType;

import com.basic.util.TimeUtil;
import com.orhanobut.logger.Logger;

class DeviceConnectionManager {
    private Context context;
    private BelvatixSDK.BelvatixCallback sdkCallback;
    private final IDeviceRestServer deviceRestServer = new DeviceRestServerImpl();
    /**
     * This is set only in onServiceConnected and is null before that.
     */
    private BleAutoConnectService bleService;

    /**
     * Does nothing while bleService is still null, that is, before the service has bound.
     */
    private void registerCallback(BleCallback bleCallback) {
        if (bleService != null) {
            bleService.registerBleCallback(bleCallback);
        }
    }


    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Logger.d("onServiceConnected");
            // The binder must be the service's LocalBinder, or this cast throws
            // ClassCastException.
            bleService = ((BleAutoConnectService.LocalBinder)binder).getService();
            // An already linked device raises no new CONNECTED event, so the connect event is sent
            // here directly.
            if (bleService.isConnected()) {

                if (sdkCallback != null) {
                    sdkCallback.connect();
                }
            } else {
                try {
                    // Reads the address that the CONNECTED case last saved, or an empty string if
                    // none was saved.
                    String address = SdkCacheManager.getInstance().getAddress(context);
                    bleService.connect(address);
                    Logger.d("address : " + address + " is in cache");
                } catch (BleException e) {
                    // If connecting to the cached address throws BleException, a scan is started
                    // with a fixed string instead.
                    bleService.startScan("BONGMI");
                    Logger.d(e.getMessage());
                }
            }

            // Registered after the connect attempt in both branches, so status events and readings
            // reach bleCallback from here on.
            registerCallback(bleCallback);

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.d("onServiceDisconnected");
        }
    };

    private final BleCallback bleCallback = new BleCallback() {
        @Override
        public void callback(BleStatus status, Object object) {
            // Every status, handled or not, is logged as its name plus its payload; the cases only
            // add detail and side effects.
            StringBuffer sb = new StringBuffer();
            sb.append(status.name()).append(": ").append(object).append("\n");
            switch (status) {
                case CONNECTED:
                    if (sdkCallback != null) {
                        sdkCallback.connect();
                    }
                    // For CONNECTED the payload is the device address; caching it lets the next
                    // bind call connect with it directly.
                    SdkCacheManager.getInstance().saveAddress(context, object.toString());
                    sb.append("connect device: ").append(object).append("\n");
                    break;
                case DISCONNECTED:
                    if (sdkCallback != null) {
                        sdkCallback.disconnect();
                    }
                    sb.append("disconnect \n");
                    break;
                case GET_BATTERY:
                    sb.append("get battery : ").append(object).append("\n");
                    break;
                case SET_ALARM:
                    sb.append("set alarm : ").append(object).append("\n");
                    break;
                case MEASURE_START:
                    sb.append("measurement start: ").append("\n");
                    // Device details are sent at the start of a measurement, read at that moment
                    // through the device information and battery helpers.
                    uploadDeviceInfo();
                    break;
                case MEASURE_GET:
                    // The MEASURE_GET payload must be a Temperature, or this cast throws.
                    Temperature temperature = (Temperature) object;
                    // The upload runs before the SDK callback, so a callback that throws cannot
                    // stop it.
                    uploadTemperature(temperature);
                    if (sdkCallback != null) {
                        sdkCallback.receiveTemperature(temperature);
                    }
                    sb.append("get temperature : ").append(object).append("\n");
                    break;
            }
            Logger.d(sb + "");
        }
    };

    private void uploadTemperature(Temperature temperature) {
        cn.belvatix.be.model.Temperature serverTemperature = new cn.belvatix.be.model.Temperature();
        serverTemperature.setTimestamp(temperature.getMeasureTimestamp());
        // Calculated readings fill the accurate-result field and the others fill the real-result
        // field. The int is narrowed to short, so only values from -32768 to 32767 pass unchanged.
        if (temperature.isCalculate()) {
            serverTemperature.setAccurateResult((short) temperature.getTemperatureInt());
        } else {
            serverTemperature.setRealResult((short) temperature.getTemperatureInt());
        }
        // The family member id comes from preferences and is 0 if never stored; the empty callback
        // discards both the result and any failure.
        TemperatureManager.getInstance().uploadTemperatureDirect(context, SdkCacheManager.getInstance().getFamilyMemberId(context),
                serverTemperature, new ICallback<Void>() {
                    @Override
                    public void onResponse(Void response, Response httpResponse) {

                    }

                    @Override
                    public void onFailure(Throwable error) {

                    }
                });
    }

    private void uploadDeviceInfo() {
        final DeviceInfo deviceInfo = new DeviceInfo();
        // The device id is the cached address, an empty string if no device has connected yet.
        deviceInfo.setDeviceId(SdkCacheManager.getInstance().getAddress(context));
        deviceInfo.setDeviceType(DeviceType.BASAL_THERMOMETER);
        deviceInfo.setFirmwareVersion(DeviceInformationServiceUtil.getFirmwareVersion(context));
        deviceInfo.setHardwareVersion(DeviceInformationServiceUtil.getHardwareVersion(context));
        deviceInfo.setSerialNum(DeviceInformationServiceUtil.getSN(context));
        deviceInfo.setBatteryLevel(BatteryServiceUtil.getBatteryLevel(context));
        deviceInfo.setLastActiveTime(TimeUtil.getTimestamp(System.currentTimeMillis()));
        deviceInfo.setUserId(SdkCacheManager.getInstance().getUserId(context));

        // Responses and failures are ignored, so a failed upload is not retried here.
        deviceRestServer.uploadDeviceInfo(context, deviceInfo, new ICallback<Void>() {
            @Override
            public void onResponse(Void response, Response httpResponse) {

            }

            @Override
            public void onFailure(Throwable error) {

            }
        });
    }
}
