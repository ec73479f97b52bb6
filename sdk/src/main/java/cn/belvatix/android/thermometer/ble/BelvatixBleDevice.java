/*
 * Declares the operations for one kind of BLE device, as returned by BelvatixBLE.getBleDevice.
 * These cover scanning and connecting by MAC, connection and OTA state, callback registration,
 * firmware update from a stream, and commands such as measure, alarm, unit, voice, beep and debug
 * mode.
 */
package cn.belvatix.android.thermometer.ble;

import cn.belvatix.android.thermometer.ble.exceptions.NoPermissionException;
import cn.belvatix.android.thermometer.ble.exceptions.NotEnableBleException;
import cn.belvatix.android.thermometer.ble.model.AlarmTimeModel;
import cn.belvatix.be.model.DeviceType;

import java.io.InputStream;

public interface BelvatixBleDevice {

    /**
     * Declares NoPermissionException and NotEnableBleException; connect declares only the latter.
     */
    void scan() throws NoPermissionException, NotEnableBleException;

    void connect(String mac) throws NotEnableBleException;

    boolean isConnected();

    boolean isConnecting();

    boolean isAutoConnect();

    boolean isDoingOTA();

    DeviceType getDeviceType();

    void setOriginalDataSwitcher(boolean open);

    void registerBleCallback(BleCallback bleCallback);

    void unregisterBleCallback(BleCallback bleCallback);

    void doOta(InputStream inputStream);

    void startMeasure();

    void setAlarm(AlarmTimeModel alarm);

    void setUnit(UnitType unitType);
    void setVoice(VoiceType type);
    void getBatteryLevel();
    /**
     * Unlike setUnit and setVoice, these two return the command bytes to the caller.
     */
    byte[] getUnitByte(UnitType unitType);
    byte[] getVoiceByte(VoiceType type);

    void triggerBeep();

    void enterDebug();
    void quitDebug();

    void addAbandonVersions(String version);


    enum VoiceType{
        MUTE,MID,MAX,
    }

    /**
     * Holds temperature, weight and length units in one enum.
     */
    enum UnitType{
        C,F, KG,LB, JIN, CM,INCH
    }


    void destroy();
}
