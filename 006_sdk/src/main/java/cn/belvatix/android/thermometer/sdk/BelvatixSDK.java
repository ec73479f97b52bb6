/*
 * The public entry point of the thermometer SDK is one eagerly created instance that passes
 * account calls to SdkUserController and Bluetooth calls to SdkBluetoothController.
 * registerCallback gives the same listener to both controllers, so account results and device
 * events all arrive at one BelvatixCallback. Sign-in has to come first: connect throws unless the
 * user manager reports a user id above zero.
 */
package cn.belvatix.android.thermometer.sdk;

import android.content.Context;
import android.util.Log;

import cn.belvatix.android.thermometer.device.storage.DeviceInfo;
import cn.belvatix.be.exception.BelvatixException;

public class BelvatixSDK {

    static final String TAG = "ThermoSdk";

    /**
     * Listener for asynchronous results. Account methods report a success flag and a description,
     * and device methods report connection changes and readings.
     */
    public interface BelvatixCallback {
        void createUser(boolean success, String description);

        void login(boolean success, String description);

        void connect();

        void disconnect();

        /**
         * calculated is true when the reading's calculate flag is non-zero, so a flag of 1 gives
         * true and 0 gives false.
         */
        void receiveTemperature(int timestamp, int temperature, boolean calculated);        //温度接口
    }

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static BelvatixSDK ourInstance = new BelvatixSDK();

    public static BelvatixSDK getInstance() {
        return ourInstance;
    }

    private BelvatixSDK() {
    }

    private SdkUserController belvatixSDKUser = new SdkUserController();

    private SdkBluetoothController belvatixSDKBluetooth = new SdkBluetoothController();

    public void createUser(Context context, long userId, String email) {
        belvatixSDKUser.createUser(context, userId, email);
    }

    public void signIn(Context context, long userId, String email) {
        belvatixSDKUser.login(context, userId, email);
    }

    public void signOut(Context context) {
        belvatixSDKUser.logout(context);
    }

    public void connect(Context context) throws BelvatixException {
        belvatixSDKBluetooth.connect(context);
    }

    public void disconnect(Context context) throws BelvatixException {
        belvatixSDKBluetooth.disconnect(context);
    }

    public DeviceInfo getDeviceInfo(Context context) throws BelvatixException {
        return belvatixSDKBluetooth.getDeviceInfo(context);
    }

    /**
     * Replaces any earlier listener in both controllers. Passing null silences all notifications,
     * because every call site checks for null first.
     */
    public void registerCallback(BelvatixCallback callback) {

        Log.d(TAG, "registerCallback");

        belvatixSDKUser.setCallback(callback);

        belvatixSDKBluetooth.setCallback(callback);
    }
}
