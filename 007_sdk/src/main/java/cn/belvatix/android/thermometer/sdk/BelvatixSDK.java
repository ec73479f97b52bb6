/*
 * Public entry point to the SDK: one shared instance forwards account calls to UserManager and
 * device calls to BleConnectionManager, both created with it. registerCallback hands the same
 * listener to both managers, so account results and BLE events all reach one BelvatixCallback.
 * Register it before createUser, login or connect, because results that arrive while no callback
 * is set are only logged or dropped. connect also needs a prior login.
 */
package cn.belvatix.android.thermometer.sdk;

import android.content.Context;
import android.util.Log;

import cn.belvatix.android.thermometer.device.storage.DeviceInfo;

public class BelvatixSDK {
    static final String TAG = "BelvatixSDK";

    /**
     * Created when the class is loaded, so getInstance needs no locking and always returns this
     * object.
     */
    private static BelvatixSDK ourInstance = new BelvatixSDK();

    public static BelvatixSDK getInstance() {
        return ourInstance;
    }

    private BelvatixSDK() {
    }

    private UserManager belvatixSDKUser = new UserManager();

    private BleConnectionManager belvatixSDKBluetooth = new BleConnectionManager();

    public void createUser(Context context, long userId, String password) {
        this.belvatixSDKUser.createUser(context, userId, password);
    }

    public void login(Context context, long userId, String password) {
        this.belvatixSDKUser.login(context, userId, password);
    }

    public void logout(Context context) {
        this.belvatixSDKUser.logout(context);
    }

    public void connect(Context context) {
        this.belvatixSDKBluetooth.connect(context);
    }

    public void disconnect(Context context) {
        this.belvatixSDKBluetooth.disconnect(context);
    }

    public DeviceInfo getDeviceInfo(Context context) {
        return this.belvatixSDKBluetooth.getDeviceInfo(context);
    }

    /**
     * Replaces any earlier listener in both managers at once; passing null makes later results go
     * unreported.
     */
    public void registerCallback(BelvatixCallback callback) {
        Log.d(TAG, "registerCallback");
        this.belvatixSDKUser.setCallback(callback);
        this.belvatixSDKBluetooth.setCallback(callback);
    }

    /**
     * Receives the result of createUser and login as success plus the message's string form, and
     * receives BLE connection and temperature events.
     */
    public interface BelvatixCallback {
        void createUser(boolean isSuccess, String response);

        void login(boolean isSuccess, String response);

        void connect();

        void disconnect();

        /**
         * isIntelligent is true when the reading's calculate flag is nonzero.
         */
        void receiveTemperature(int timeStamp, int degree, boolean isIntelligent);
    }

}
