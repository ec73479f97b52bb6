package cn.belvatix.android.thermometer.sdk;

import android.content.Context;

import cn.belvatix.android.thermometer.ble.model.Temperature;
import cn.belvatix.android.thermometer.device.storage.DeviceInfo;
import cn.belvatix.be.exception.BelvatixException;

import com.orhanobut.logger.LogLevel;
import com.orhanobut.logger.Logger;

/**
 * Single entry point for the SDK. All calls are delegated to one BelvatixUser and one
 * BelvatixBluetooth, and both share whatever callback was registered last.
 */
public class BelvatixSDK {

    // debug
    public void enableDebug() {
        // Logging is off by default because the constructor sets LogLevel.NONE. Call this after
        // getInstance() to turn it on.
        Logger.init().logLevel(LogLevel.FULL);
    }

    // instance
    private static BelvatixSDK ourInstance = new BelvatixSDK();

    public static BelvatixSDK getInstance() {
        return ourInstance;
    }

    private BelvatixSDK() {
        // Runs once, when the class is initialised. This is why logging stays silent until
        // enableDebug() is called.
        Logger.init().logLevel(LogLevel.NONE);
    }

    // user
    private BelvatixUser belvatixSDKUser = new BelvatixUser();

    public void createUser(Context context, String packageKey,
                           long phone, String password) {
        belvatixSDKUser.createUser(context, packageKey, phone, password);
    }

    public void signIn(Context context, String packageKey,
                       long phone, String password) {
        belvatixSDKUser.signIn(context, packageKey, phone, password);
    }

    /**
     * The session is cleared first, then the link is dropped. A disconnect failure, such as no
     * service being bound, is only logged, so sign-out always clears the session.
     */
    public void signOut(Context context) {
        belvatixSDKUser.signOut(context);
        try {
            belvatixSDKBluetooth.disconnect(context);
        } catch (BelvatixException e) {
            Logger.d(e.getMessage());
        }
    }

    // Bluetooth
    private BelvatixBluetooth belvatixSDKBluetooth = new BelvatixBluetooth();

    /**
     * Throws if no user is signed in. The actual connection happens asynchronously through the
     * callback.
     */
    public void connect(Context context) throws BelvatixException {
        belvatixSDKBluetooth.connect(context);
    }

    public void disconnect(Context context) throws BelvatixException {
        belvatixSDKBluetooth.disconnect(context);
    }

    public DeviceInfo getDeviceInfo(Context context) throws BelvatixException {
        return belvatixSDKBluetooth.getDeviceInfo(context);
    }

    public interface BelvatixCallback {
        void createUser(boolean isSuccess, String message);
        void login(boolean isSuccess, String message);
        void connect();
        void disconnect();
        void receiveTemperature(Temperature temperature);
    }

    /**
     * The same callback goes to both the user and bluetooth parts, and it replaces any earlier
     * one. Register it before createUser, signIn or connect, or the events that come back will be
     * dropped.
     */
    public void registerCallback(BelvatixCallback callback) {
        Logger.d("registerCallback");
        belvatixSDKUser.setCallback(callback);
        belvatixSDKBluetooth.setCallback(callback);
    }

}
