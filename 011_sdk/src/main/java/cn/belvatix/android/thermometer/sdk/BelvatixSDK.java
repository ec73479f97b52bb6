/*
 * Sets up the SDK for one thermometer type and offers the app-facing API. init picks the network
 * AppFlag from the type and keeps the context and type for later calls. needGPSPermission tells
 * the app whether location access is still needed before a scan. connect checks the Bluetooth
 * adapter before binding, and registerCallback hands one callback to both the user and the
 * Bluetooth parts.
 */
package cn.belvatix.android.thermometer.sdk;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import cn.belvatix.android.thermometer.ble.model.Temperature;
import cn.belvatix.android.thermometer.device.storage.DeviceInfo;
import cn.belvatix.android.thermometer.network.basic.BelvatixNetwork;
import cn.belvatix.android.thermometer.network.basic.Response;
import cn.belvatix.android.thermometer.network.retrofit2.NetworkInterceptor;
import cn.belvatix.be.exception.BelvatixException;
import cn.belvatix.be.model.AppFlag;

import com.orhanobut.logger.Logger;

/**
 * Facade for the thermometer SDK: a single process-wide instance that forwards account calls to
 * UserController and device calls to BelvatixBluetooth. init must run before connect or
 * disconnect, because those check the stored context.
 */
public class BelvatixSDK {

    public enum ThermometerType {
        FEMOMETER,
        EARMO;
    }

    /**
     * BelvatixBluetooth calls connect, disconnect and receiveTemperature from its BLE events;
     * registerCallback passes the same object to UserController as well.
     */
    public interface BelvatixCallback {
        void createUser(Response response);
        void login(Response response);
        void connect();
        void disconnect();
        void receiveTemperature(Temperature temperature);
    }

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static BelvatixSDK ourInstance = new BelvatixSDK();
    public static BelvatixSDK getInstance() {
        return ourInstance;
    }

    private UserController belvatixSDKUser;
    private BelvatixBluetooth belvatixSDKBluetooth;
    private Context context;
    private ThermometerType type;
    private BelvatixSDK() {
        belvatixSDKUser = new UserController();
        belvatixSDKBluetooth = new BelvatixBluetooth();
    }


    public void init(Context context, ThermometerType type) {
        Logger.init("BelvatixSDK").hideThreadInfo().methodCount(0);
        // Only EARMO selects SMARTHERMO; FEMOMETER selects FEMOMETER.
        AppFlag appFlag = type == ThermometerType.EARMO ? AppFlag.SMARTHERMO : AppFlag.FEMOMETER;
        BelvatixNetwork.getInstance().initialize(context, new NetworkInterceptor(), appFlag);
        this.context = context;
        this.type = type;
    }

    public void enableDebug() {
        BelvatixNetwork.getInstance().setShowLogs(true);
    }

    public boolean needGPSPermission(Context context) {
        // A cached address means the device is reconnected by address rather than found by a scan,
        // so no location access is needed.
        if (!TextUtils.isEmpty(SessionCache.getInstance().getDeviceAddress(context))) {
            return false;
        }
        // Runtime permissions start at Android M (API 23); older releases grant them at install.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        // Coarse location, fine location and then the GPS provider are checked in turn, and the
        // first one missing makes the result true. For example, with both permissions granted but
        // GPS off, the result is true.
        boolean coarseOpen = (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED);
        if (!coarseOpen) return true;
        boolean fineOpen = (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED);
        if (!fineOpen) return true;
        LocationManager locationManager
                = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            return !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (IllegalArgumentException e) {
            return true;
        }
    }

    public boolean isLogin(Context context) {
        // This is the same rule BelvatixBluetooth.connect uses: only a positive user id counts as
        // signed in.
        return SessionCache.getInstance().getUserId(context) > 0;
    }



    public void createUser(Context context, String mobile, long timestamp, String mac){
        this.belvatixSDKUser.createUser(context, mobile, timestamp, mac);
    }

    public void signIn(Context context, String mobile, long timestamp, String mac) {
        this.belvatixSDKUser.signIn(context, mobile, timestamp, mac);
    }

    public void signOut(Context context) {
        this.belvatixSDKUser.signOut(context);
        // Calls the Bluetooth helper directly, without the init check; a failure is only logged,
        // so sign-out still completes.
        try {
            this.belvatixSDKBluetooth.disconnect();
        } catch (BelvatixException e) {
            Logger.d(e.getMessage());
        }
    }

    public void connect() throws BelvatixException {
        if (context == null) {
            throw new BelvatixException("Not initialize.");
        }
        // Each check fails fast with its own message before any bind; for example, a device
        // without Bluetooth hardware gets a null adapter.
        final BluetoothManager bluetoothManager
                = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            throw new BelvatixException("Unable to initialize BluetoothManager.");
        }
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            throw new BelvatixException("Unable to obtain a BluetoothAdapter.");
        }
        if (!mBluetoothAdapter.isEnabled()) {
            throw new BelvatixException("Bluetooth is not enabled.");
        }
        // Binds with the context and type stored by init.
        this.belvatixSDKBluetooth.connect(context, this.type);
    }

    public void disconnect() throws BelvatixException {
        if (context == null) {
            throw new BelvatixException("Not initialize.");
        }
        this.belvatixSDKBluetooth.disconnect();
    }

    public DeviceInfo getDeviceInfo(Context context) throws BelvatixException {
        // No init check here; BelvatixBluetooth throws unless a service is bound and connected.
        return this.belvatixSDKBluetooth.getDeviceInfo(context);
    }

    public void setUnit(boolean isCentigrade) throws BelvatixException {
        // Unit changes are allowed only for the EARMO type, and the Bluetooth layer then also
        // needs a live link.
        if (this.type == ThermometerType.EARMO) {
            this.belvatixSDKBluetooth.setUnit(isCentigrade);
        } else {
            throw new BelvatixException("Just earmo can use this function");
        }
    }

    public void registerCallback(BelvatixCallback callback) {
        Logger.d("registerCallback");
        // The same callback goes to both helpers; BelvatixBluetooth keeps only the latest one.
        this.belvatixSDKUser.setCallback(callback);
        this.belvatixSDKBluetooth.setCallback(callback);
        
    }

}
