package cn.belvatix.android.thermometer.ble.action;

import android.content.Context;

import cn.belvatix.android.thermometer.ble.action.request.BleRequest;
import cn.belvatix.android.thermometer.ble.model.AlarmTimeModel;

import java.util.List;

/**
 * The requests a device type queues for each command; BleActionManager runs them in order.
 */
public interface IBleAction {

    /**
     * Everything that runs once after the services are discovered.
     */
    List<BleRequest> initConnect(Context context, boolean switchData);

    /**
     * Each returned list is appended to the queue as is; an empty list queues nothing, and null
     * makes addAll throw.
     */
    List<BleRequest> startMeasure(boolean switchData);

    List<BleRequest> setAlarm(AlarmTimeModel alarmTimeModel);

    List<BleRequest> getBatteryLevel();

    /**
     * One of the requests reports START_OTA, on which BelvatixBleDeviceImpl starts the transfer.
     */
    List<BleRequest> doOta();

    List<BleRequest> makeDeviceSleep();

    List<BleRequest> enterDebugMode();

    List<BleRequest> quitDebugMode();

    List<BleRequest> triggerBeep();

    List<BleRequest> setUnit(byte[] unit);

    List<BleRequest> setVoice(byte[] voice);
}
