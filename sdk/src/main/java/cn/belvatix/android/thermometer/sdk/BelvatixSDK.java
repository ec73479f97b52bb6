package cn.belvatix.android.thermometer.sdk;

import android.app.Activity;
import android.content.Context;

import cn.belvatix.android.thermometer.ble.exceptions.NoDeviceExistException;
import cn.belvatix.android.thermometer.ble.exceptions.NoPermissionException;
import cn.belvatix.android.thermometer.ble.exceptions.NotEnableBleException;
import cn.belvatix.android.thermometer.ble.exceptions.NotSupportBleException;
import cn.belvatix.android.thermometer.ble.model.Temperature;
import cn.belvatix.android.thermometer.device.storage.DeviceInfo;
import cn.belvatix.android.thermometer.model.BelvatixStorage;
import cn.belvatix.android.thermometer.network.basic.BelvatixNetwork;
import cn.belvatix.android.thermometer.network.basic.Response;
import cn.belvatix.android.thermometer.network.retrofit2.NetworkInterceptor;
import cn.belvatix.be.exception.BelvatixException;
import cn.belvatix.be.model.AppFlag;
import cn.belvatix.be.model.DeviceType;

import com.basic.controller.PermissionRequestManager;
import com.basic.util.Callback;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;

/**
 * Process-wide singleton holding one user manager and one BLE manager, so every caller shares the
 * same callback and device state.
 */
public class BelvatixSDK {
    private static BelvatixSDK ourInstance = new BelvatixSDK();

    public static BelvatixSDK getInstance() {
        return ourInstance;
    }

    private BelvatixSDK() {
    }

    private UserManager belvatixSDKUser = new UserManager();
    private BleDeviceManager belvatixSDKBluetooth = new BleDeviceManager();
    private Context context;

    /**
     * Must run before connect or disconnect; those throw "Not initialize." while the stored
     * context is null. Each call adds another log adapter, so calling it twice duplicates log
     * output.
     */
    public void init(Context context) {
        Logger.addLogAdapter(new AndroidLogAdapter(PrettyFormatStrategy.newBuilder()
                .tag("BelvatixSDK")
                .showThreadInfo(false)
                .methodCount(0)
                .build()));
        BelvatixNetwork.getInstance().initialize(context, new NetworkInterceptor(), AppFlag.FEMOMETER);
        BelvatixStorage.initialize(context);
        // The context is stored only after network setup succeeds, so a failure there leaves the
        // SDK uninitialised.
        this.context = context;
    }

    public void enableDebug() {
        BelvatixNetwork.getInstance().setShowLogs(true);
    }

    /**
     * check user's local sign state
     *
     * @param context context
     * @return true:  sign state exist;
     * false: sign state does not exist
     */
    public boolean isLogin(Context context) {
        // Login state is only a positive cached user id; local sign-in stores id 1, so it also
        // counts as logged in.
        return CacheManager.getInstance().getUserId(context) > 0;
    }

    // user
    public void createUser(Context context, String appKey, String password) {
        belvatixSDKUser.createLocalUser(context, appKey, password);
    }

    public void createUser(Context context, String appKey, long phoneNo, String password) {
        belvatixSDKUser.createUser(context, appKey, phoneNo, password);
    }


    public void signIn(Context context, String appKey, String password) {
        belvatixSDKUser.signInLocal(context, appKey, password);
    }

    public void signIn(Context context, String appKey, long phoneNo, String password) {
        belvatixSDKUser.signIn(context, appKey, phoneNo, password);
    }

    /**
     * The session is cleared before the BLE teardown, so a disconnect failure, for example no
     * device ever connected, is only logged and never stops sign-out.
     */
    public void signOut(Context context) {
        belvatixSDKUser.signOut(context);

        // ble
        try {
            belvatixSDKBluetooth.disconnect();
        } catch (BelvatixException e) {
            Logger.d(e.getMessage());
        }
    }

    // BLE
    public void connect() throws BelvatixException, NoPermissionException, NotSupportBleException, NotEnableBleException, NoDeviceExistException {
        connect(DeviceType.BASAL_THERMOMETER);
    }

    /**
     * connect the bluetooth, it will firstly get a device address from local cache, if exist, it
     * will connect with the device directly; otherwise, it will scan the device.
     * All connection state will be notified through the callback {@link #registerCallback(BelvatixCallback)}
     * if {@link #registerCallback(BelvatixCallback)} is not called before this call, some important
     * information will lose, eg: the connection state.
     *
     * @param type the device type, refer to {@link DeviceType}
     * @throws BelvatixException         internal error
     * @throws NotSupportBleException    this device does not support bluetooth of BLE
     * @throws NoDeviceExistException    could not scan the device
     * @throws NoPermissionException     system permission error
     * @throws NotEnableBleException     bluetooth is not enabled on this device
     */
    public void connect(DeviceType type) throws BelvatixException, NotEnableBleException, NoDeviceExistException, NoPermissionException, NotSupportBleException {
        // Checks the context captured by init, not one passed per call; BLE work needs it held for
        // later callbacks.
        if (context == null) {
            throw new BelvatixException("Not initialize.");
        }
        belvatixSDKBluetooth.connect(context, type);
    }

    /**
     * Requests the location permissions needed for scanning the ble device.
     *
     * @param activity current activity
     * @param callback the callback for the permission result
     */
    public void requestLocationPermissions(Activity activity, Callback callback) {
        PermissionRequestManager.getInstance().checkAndRequestPermissions(activity, callback,
                new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"});
    }

    public void disconnect() throws BelvatixException {
        if (context == null) {
            throw new BelvatixException("Not initialize.");
        }
        belvatixSDKBluetooth.disconnect();
    }

    /**
     * Throws unless a device exists and is connected.
     */
    public DeviceInfo getDeviceInfo(Context context) throws BelvatixException {
        return belvatixSDKBluetooth.getDeviceInfo(context);
    }

    /**
     * Only a connected SMARTTHERMO device accepts this; any other type throws.
     */
    public void setUnit(boolean isCelsius) throws BelvatixException {
        belvatixSDKBluetooth.setUnit(isCelsius);
    }

    /**
     * The same callback goes to both managers, and a later call replaces the earlier one for both.
     * Register before signing in or connecting: results with no callback set are dropped, and
     * local sign-in does nothing at all.
     */
    public void registerCallback(BelvatixCallback callback) {
        Logger.d("registerCallback");
        belvatixSDKUser.setCallback(callback);
        belvatixSDKBluetooth.setCallback(callback);
    }

    public interface BelvatixCallback {
        void createUser(Response result);

        void login(Response result);

        void connect(boolean success);

        void disconnect();

        void receiveTemperature(Temperature temperature);
    }
}
