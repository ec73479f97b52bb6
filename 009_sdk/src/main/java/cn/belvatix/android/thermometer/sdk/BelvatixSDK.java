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
 * 对外门面 SDK 的实现
 */
public class BelvatixSDK {

    /**
     * The single instance is built eagerly when the class loads, so getInstance never returns null
     * and callers never run the constructor.
     */
    private static BelvatixSDK ourInstance = new BelvatixSDK();

    public static BelvatixSDK getInstance() {
        return ourInstance;
    }

    private BelvatixSDK() {}

    /**
     * Both managers are created once with the singleton and live for the whole process, so state
     * such as the bound service and the registered callback survives between calls.
     */
    private UserManager belvatixSDKUser = new UserManager();
    private BleManager belvatixSDKBluetooth = new BleManager();

    /**
     * This must run before any other call that reaches the network, because it sets up the shared
     * network client the user and device uploads rely on.
     */
    public void init(Context context) {
        Logger.init("BelvatixSDK").hideThreadInfo().methodCount(0);
        BelvatixNetwork.getInstance().initialize(context, new NetworkInterceptor(), AppFlag.FEMOMETER);
    }

    public void enableDebug() {
        BelvatixNetwork.getInstance().setShowLogs(true);
    }

    /**
     * 是否需要GPS的权限，设备扫描需要GPS开启的状态。
     * true： 需要GPS权限，false: 不需要GPS权限
     * @param context context
     * @return true/false
     */
    public boolean needGPSPermission(Context context) {
        // A stored address means a device was paired before, and the scan then targets that
        // address directly, so no location check is made.
        String address = CacheManager.getInstance().getAddress(context);
        if(!TextUtils.isEmpty(address)) { //之前有绑定，使用设备扫描
            return false;
        }
        // Below API 23 location permissions are granted at install time, so the runtime check is
        // skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { //sdk < 23 系统默认授权
            return false;
        }

        // No need to ask the user for the current location if permissions have been granted before
        boolean coarseLocation = (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED);
        // Both coarse and fine location must be granted; each missing one alone is enough to
        // return true.
        if(!coarseLocation) {
            return true;
        }

        boolean fineLocation = (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED);
        if(!fineLocation) {
            return true;
        }

        //check gps of the phone
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // isProviderEnabled throws IllegalArgumentException when the GPS provider does not exist
        // on the device; that case falls through and reports true.
        try {
            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if(gpsEnabled ) {
                return false;
            }
        } catch(IllegalArgumentException ignored) {
        }

        return true;
    }

    /**
     * A stored user id above zero counts as logged in; zero or a negative id means no login.
     */
    public boolean isLogin(Context context) {
        return CacheManager.getInstance().getUserId(context) > 0;
    }

    /**
     * 创建用户
     * @param context context
     * @param phoneNo user's phone(login identification)
     * @param password user's password
     * @param appKey who call this API.
     */
    public void createUser(Context context, String appKey, long phoneNo, String password) {
        // The result arrives asynchronously through BelvatixCallback.createUser, not through a
        // return value or exception.
        belvatixSDKUser.createUser(context,appKey,phoneNo,password);
    }

    /**
     * 用户登录
     * @param context context
     * @param phoneNo user's phone(login identification)
     * @param password user's password
     * @param appKey who call this API.
     */
    public void signIn(Context context, String appKey, long phoneNo, String password) {
        // The result arrives asynchronously through BelvatixCallback.login.
        belvatixSDKUser.signIn(context,appKey,phoneNo,password);
    }

    /**
     * 用户登出
     * @param context context
     */
    public void signOut(Context context) {
        // Login data is cleared first, so a failed disconnect below cannot leave the user signed
        // in.
        belvatixSDKUser.signOut(context);
        try {
            belvatixSDKBluetooth.disconnect(context);
        } catch (BelvatixException e) {
            // disconnect throws when no service is bound; during sign out that is expected and
            // only logged.
            Logger.d(e.getMessage());
        }
    }

    /**
     * 开启蓝牙连接/扫描
     * @param context context
     * @throws BelvatixException BelvatixException
     */
    public void connect(Context context) throws BelvatixException {
        // Bluetooth availability is checked here so callers get a BelvatixException with a clear
        // message before any service is bound.
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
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

        // This also throws if no user is logged in.
        belvatixSDKBluetooth.connect(context);
    }

    /**
     * 断开蓝牙连接
     * @param context context
     * @throws BelvatixException BelvatixException
     */
    public void disconnect(Context context) throws BelvatixException {
        belvatixSDKBluetooth.disconnect(context);
    }

    /**
     * 获取设备基础信息
     * 包括版本号等
     * @param context context
     * @throws BelvatixException BelvatixException
     * @return DeviceInfo -- 设备基础信息
     */
    public DeviceInfo getDeviceInfo(Context context) throws BelvatixException {
        // Throws unless a device is currently connected.
        return belvatixSDKBluetooth.getDeviceInfo(context);
    }

    /**
     * 注册SDK的回调
     * @param belvatixCallback 回调类
     */
    public void registerCallback(BelvatixCallback belvatixCallback) {
        Logger.d("registerCallback");
        belvatixSDKUser.setCallback(belvatixCallback);
        belvatixSDKBluetooth.setCallback(belvatixCallback);
    }

    /**
     * SDK 回调，主要是蓝牙回调，创建用户，获取体温回调等
     */
    public interface BelvatixCallback {

        /**
         * 创建用户回调
         * @param response 创建用户的返回值
         */
        void createUser(Response response);

        /**
         * 登录回调
         * @param response 登录的返回值
         */
        void login(Response response);

        /**
         * 连接回调
         */
        void connect();

        /**
         * 断开回调
         */
        void disconnect();

        /**
         * 获取温度回调
         * @param temperature 获取到的温度值
         */
        void receiveTemperature(Temperature temperature);

    }
}
