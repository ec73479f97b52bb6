/*
 * Provides one eagerly built SDK object that owns a user REST holder and a device connection
 * manager. Its constructor turns the shared Logger output off.
 */
package cn.belvatix.android.thermometer.sdk;

import cn.belvatix.android.thermometer.ble.model.Temperature;

import com.orhanobut.logger.LogLevel;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.Settings;

public class BelvatixSDK {
    private static BelvatixSDK instance = new BelvatixSDK();
    private Settings settings;

    private BelvatixSDK() {
        // Level NONE suppresses log output, and there is no thread info and no method lines.
        settings = Logger.init(BelvatixSDK.class.getSimpleName())
                .logLevel(LogLevel.NONE)
                .hideThreadInfo()
                .methodCount(0);
    }

    private UserRestHolder userRestHolder = new UserRestHolder();

    private DeviceConnectionManager deviceConnectionManager = new DeviceConnectionManager();

    /**
     * These are the events the SDK reports to its user: link state, each reading, and login and
     * account-creation results.
     */
    public interface BelvatixCallback {

        void connect();
        void disconnect();
        void receiveTemperature(Temperature temperature);

        void login(boolean isSuccess, String message);
        void createUser(boolean isSuccess, String username);

    }
}
