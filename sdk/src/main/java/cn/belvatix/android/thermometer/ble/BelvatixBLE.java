/*
 * Keeps one shared object that checks whether the phone supports Bluetooth LE, builds one device
 * object for each requested DeviceType, and hands those objects out by type. init must run first:
 * until it passes all of its checks, supportBLE stays false and getBleDevice throws. The remaining
 * methods are helpers. They open system screens with fixed request codes, report GPS state,
 * forward the OTA check to DeviceInformationServiceUtil, and clear a device type's cached info on
 * release.
 */
package cn.belvatix.android.thermometer.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import cn.belvatix.android.thermometer.ble.action.BleActionImpl;
import cn.belvatix.android.thermometer.ble.action.EarmoBleActionImpl;
import cn.belvatix.android.thermometer.ble.action.GrowpBleActionImpl;
import cn.belvatix.android.thermometer.ble.exceptions.NoDeviceExistException;
import cn.belvatix.android.thermometer.ble.exceptions.NotSupportBleException;
import cn.belvatix.android.thermometer.ble.utils.BatteryServiceUtil;
import cn.belvatix.android.thermometer.ble.utils.DeviceInformationServiceUtil;
import cn.belvatix.android.thermometer.ble.utils.ScanInfoUtils;
import cn.belvatix.be.model.DeviceType;

import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public class BelvatixBLE {

    /**
     * Each request code goes to startActivityForResult: this one from enableBle, the next from
     * gotoSettings, the last from gotoGPSSetting. An onActivityResult can match on them to tell
     * the three screens apart.
     */
    public final static int REQUEST_BLUETOOTH_CODE = 101;
    public final static int REQUEST_GOTO_SETTINGS_CODE = 201;
    public final static int REQUEST_OPEN_GPS_CODE = 301;


    /**
     * Becomes true only after init has found a BluetoothManager, found an adapter and confirmed
     * FEATURE_BLUETOOTH_LE. It is never reset to false.
     */
    private boolean supportBLE;

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static BelvatixBLE instance = new BelvatixBLE();

    private BluetoothAdapter bluetoothAdapter;

    /**
     * Each init call appends to this list and never clears it. Calling init twice with GROWP
     * leaves two GROWP entries, and getBleDevice returns the first one.
     */
    private List<BelvatixBleDevice> deviceList = new ArrayList<>();

    /**
     * Set by the connected device to its connect time (seconds), 0 while none is connected.
     */
    private int connectTime;

    public static BelvatixBLE getInstance() {
        return instance;
    }

    public int getConnectTime() {
        return connectTime;
    }

    public void setConnectTime(int connectTime) {
        this.connectTime = connectTime;
    }

    private BelvatixBLE() {
        super();
    }

    /**
     * The three early returns leave supportBLE false and create no devices, whatever types were
     * passed. Only types handled by the switch get a device. For example, init(ctx, GROWP,
     * SMARTTHERMO) adds two entries.
     */
    public void init(Context context, DeviceType... types) {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            Logger.i("ble Unable to initialize BluetoothManager.");
            return;
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Logger.i("ble Unable to obtain a BluetoothAdapter.");
            return;
        }

        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Logger.i("ble not supported.");
            return;
        }

        supportBLE = true;

        for(DeviceType type : types){
            BelvatixBleDevice bleDevice = null;
            switch (type){
                case BASAL_THERMOMETER:
                    // Original Thermometer
                    bleDevice = new BelvatixBleDeviceImpl(context,type,new BleActionImpl());
                    // Basal thermometer is the only type that turns original-data collection on;
                    // the other two cases turn it off.
                    bleDevice.setOriginalDataSwitcher(true);
                    break;
                case GROWP:
                    bleDevice = new BelvatixBleDeviceImpl(context,type, new GrowpBleActionImpl());
                    bleDevice.setOriginalDataSwitcher(false);
                    break;
                case SMARTTHERMO:
                    bleDevice = new BelvatixBleDeviceImpl(context, type, new EarmoBleActionImpl());
                    bleDevice.setOriginalDataSwitcher(false);
                    break;
                // Any other DeviceType yields null and is skipped below.
                default:break;
            }

            if(bleDevice != null) {
                Logger.i("ble init " + type);
                deviceList.add(bleDevice);
            }
        }
    }

    /**
     * Checks BLE support before searching, so an unsupported phone always gets
     * NotSupportBleException, even for a type that was never passed to init. Returns the first
     * entry whose type matches.
     */
    public BelvatixBleDevice getBleDevice(DeviceType type) throws NoDeviceExistException, NotSupportBleException {
        if(!supportBLE){
            throw new NotSupportBleException();
        }

        for(BelvatixBleDevice device : this.deviceList){
            if(device.getDeviceType() == type){
                return device;
            }
        }
        throw new NoDeviceExistException();
    }

    public void enableBle(Activity act){
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        act.startActivityForResult(intent,REQUEST_BLUETOOTH_CODE);
    }

    public void gotoSettings(Activity activity,String pkg){
        Intent settingsIntent = new Intent();
        settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri packageUri = Uri.fromParts("package", pkg, null);
        settingsIntent.setData(packageUri);
        activity.startActivityForResult(settingsIntent, REQUEST_GOTO_SETTINGS_CODE);
    }

    /**
     * Returns true without checking on versions below Android M. It also returns true when no
     * LocationManager is available, so true does not prove GPS is on.
     */
    public boolean isOpenGPS(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                Logger.i("ble isOpenGPS : " + gps);
                return gps;
            }
        }
        return true;
    }

    public void gotoGPSSetting(Activity activity){
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivityForResult(intent,REQUEST_OPEN_GPS_CODE);
    }

    /**
     * Does nothing if init never obtained an adapter.
     */
    public void disableBle(){
        if (bluetoothAdapter != null) {
            bluetoothAdapter.disable();
        }
    }

    public boolean needOTA(Context context, DeviceType type, String firmwareVersion){
        return DeviceInformationServiceUtil.needOta(type, context, firmwareVersion);
    }

    @Deprecated
    public boolean isOldVersionFlag(Context context){
        return ScanInfoUtils.isOldVersionFlag(context);
    }

    /**
     * Resets the cached firmware version, serial number and hardware version to empty strings, and
     * the battery level to 0, for this device's type. It does not touch deviceList or call destroy
     * on the device.
     */
    public void release(Context context , BelvatixBleDevice bleDevice){
        DeviceInformationServiceUtil.setFirmwareVersion(context, "", bleDevice.getDeviceType());
        BatteryServiceUtil.setBatteryLevel(context, 0, bleDevice.getDeviceType());
        DeviceInformationServiceUtil.setSN(context,"",bleDevice.getDeviceType());
        DeviceInformationServiceUtil.setHardwareVersion(context, "", bleDevice.getDeviceType());
    }
}
