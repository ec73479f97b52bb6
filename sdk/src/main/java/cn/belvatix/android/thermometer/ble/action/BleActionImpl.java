/*
 * Builds the ordered request lists the basal thermometer runs for each command, tagging the
 * device-information and battery reads with BASAL_THERMOMETER. The connect list is put together
 * from two protected helpers, addUpdateTime and addStartMeasureAction, and startMeasure reuses the
 * second one, so a subclass that overrides a helper changes both places at once. Each call builds
 * a new list of new request objects, so nothing is shared between calls. In two places an
 * anonymous subclass overrides analyzeData to ignore the device's reply and report a fixed status.
 */
package cn.belvatix.android.thermometer.ble.action;

import android.content.Context;

import cn.belvatix.android.thermometer.ble.BleCallback;
import cn.belvatix.android.thermometer.ble.Constants;
import cn.belvatix.android.thermometer.ble.action.request.AlarmWriteRequest;
import cn.belvatix.android.thermometer.ble.action.request.BatteryRequest;
import cn.belvatix.android.thermometer.ble.action.request.BleRequest;
import cn.belvatix.android.thermometer.ble.action.request.CurrentTimeReadRequest;
import cn.belvatix.android.thermometer.ble.action.request.CurrentTimeWriteRequest;
import cn.belvatix.android.thermometer.ble.action.request.DebugInfoRequest;
import cn.belvatix.android.thermometer.ble.action.request.EnterDebugModeRequest;
import cn.belvatix.android.thermometer.ble.action.request.GrowpNotificationRequest;
import cn.belvatix.android.thermometer.ble.action.request.HardwareRevisionRequest;
import cn.belvatix.android.thermometer.ble.action.request.MakeDeviceSleepRequest;
import cn.belvatix.android.thermometer.ble.action.request.QuitDebugModeRequest;
import cn.belvatix.android.thermometer.ble.action.request.ReadDeviceTimeRequest;
import cn.belvatix.android.thermometer.ble.action.request.RefreshAlarmRequest;
import cn.belvatix.android.thermometer.ble.action.request.RefreshCurrentTimeRequest;
import cn.belvatix.android.thermometer.ble.action.request.RefreshDebugInfoRequest;
import cn.belvatix.android.thermometer.ble.action.request.RefreshUnitRequest;
import cn.belvatix.android.thermometer.ble.action.request.SNRevisionRequest;
import cn.belvatix.android.thermometer.ble.action.request.SampleNotificationRequest;
import cn.belvatix.android.thermometer.ble.action.request.SoftwareRevisionRequest;
import cn.belvatix.android.thermometer.ble.action.request.TemperatureIntervalRequest;
import cn.belvatix.android.thermometer.ble.action.request.TemperatureNotificationRequest;
import cn.belvatix.android.thermometer.ble.action.request.TriggerBeepRequest;
import cn.belvatix.android.thermometer.ble.action.request.UnitReadRequest;
import cn.belvatix.android.thermometer.ble.action.request.UnitWriteRequest;
import cn.belvatix.android.thermometer.ble.action.request.VoiceWriteRequest;
import cn.belvatix.android.thermometer.ble.model.AlarmTimeModel;
import cn.belvatix.android.thermometer.ble.utils.AlarmTimeServiceUtil;
import cn.belvatix.be.model.DeviceType;

import com.basic.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 基础体温计的蓝牙请求队列; the ear thermometer and the scale extend it.
 */
public class BleActionImpl implements IBleAction {

    /**
     * Device information first, then the clock, the battery and the start of measurement.
     */
    @Override
    public List<BleRequest> initConnect(Context context, boolean switchData) {
        // The list order is the run order, so the three device-information reads finish before the
        // clock is touched.
        List<BleRequest> bleRequestList = new ArrayList<>();
        bleRequestList.add(new SoftwareRevisionRequest(DeviceType.BASAL_THERMOMETER));
        bleRequestList.add(new HardwareRevisionRequest(DeviceType.BASAL_THERMOMETER));
        bleRequestList.add(new SNRevisionRequest(DeviceType.BASAL_THERMOMETER));
        // This goes through the overridable helper, so a subclass's own time sequence is used here
        // as well.
        bleRequestList.addAll(addUpdateTime());
        bleRequestList.add(new BatteryRequest(DeviceType.BASAL_THERMOMETER));
        // switchData is passed straight through; with false the connect list holds nine requests,
        // and with true it holds ten.
        bleRequestList.addAll(addStartMeasureAction(switchData));
        return bleRequestList;
    }

    /**
     * The device clock is read before it is set (ReadDeviceTimeRequest keeps the offset for
     * readings stored with the old clock), then set to the phone's time and read back to check.
     */
    protected List<BleRequest> addUpdateTime() {
        // The timestamp is taken once, so the write and the read-back both get the same seconds
        // value even if time passes while the earlier requests run.
        int now = TimeUtil.getTimestamp(System.currentTimeMillis());
        List<BleRequest> bleRequestList = new ArrayList<>();
        bleRequestList.add(new RefreshCurrentTimeRequest());
        // This read sits before CurrentTimeWriteRequest; if it moved after the write, the device
        // would already report phone time.
        bleRequestList.add(new ReadDeviceTimeRequest());
        bleRequestList.add(new CurrentTimeWriteRequest(now));
        bleRequestList.add(new CurrentTimeReadRequest(now));
        return bleRequestList;
    }

    /**
     * Turns the measurement notifications on (a device lacking one of the characteristics skips
     * that request), then writes the interval, which reports MEASURE_START.
     */
    protected List<BleRequest> addStartMeasureAction(boolean switchData) {
        List<BleRequest> bleRequestList = new ArrayList<>();
        bleRequestList.add(new TemperatureNotificationRequest(true));
        bleRequestList.add(new GrowpNotificationRequest(true));
        // Only the sample notification depends on the flag; the temperature and GROWP
        // notifications are queued either way.
        if (switchData) {
            bleRequestList.add(new SampleNotificationRequest(true));
        }
        // The interval write comes last, after all notification requests, so it runs only once
        // they have been handled.
        bleRequestList.add(new TemperatureIntervalRequest(Constants.INTERVAL, 0));
        return bleRequestList;
    }

    @Override
    public List<BleRequest> startMeasure(boolean switchData) {
        // This returns the same steps as the tail of initConnect, built fresh on each call.
        return addStartMeasureAction(switchData);
    }

    /**
     * The alarm write reports SET_ALARM.
     */
    @Override
    public List<BleRequest> setAlarm(AlarmTimeModel alarmTimeModel) {
        List<BleRequest> bleRequestList = new ArrayList<>();
        // RefreshAlarmRequest is queued before the write, so it always runs first.
        bleRequestList.add(new RefreshAlarmRequest());
        // generateSendData runs here, when the list is built, so the alarm bytes are fixed when
        // setAlarm is called. The override returns true whatever the device answers, so SET_ALARM
        // is reported for any reply.
        bleRequestList.add(new AlarmWriteRequest(AlarmTimeServiceUtil.generateSendData(alarmTimeModel)) {
            @Override
            public boolean analyzeData(Context context, byte[] value) {
                currentBleStatus = BleCallback.BleStatus.SET_ALARM;
                return true;
            }
        });
        return bleRequestList;
    }

    @Override
    public List<BleRequest> getBatteryLevel() {
        List<BleRequest> bleRequestList = new ArrayList<>();
        // The level is tagged with BASAL_THERMOMETER, so it is stored under that type's key.
        bleRequestList.add(new BatteryRequest(DeviceType.BASAL_THERMOMETER));
        return bleRequestList;
    }

    /**
     * Temperature notifications are turned off before the firmware transfer; that write reports
     * START_OTA, on which BelvatixBleDeviceImpl starts the transfer.
     */
    @Override
    public List<BleRequest> doOta() {
        List<BleRequest> bleRequestList = new ArrayList<>();
        // The anonymous override ignores the reply and returns true, so START_OTA is reported as
        // soon as this request's answer arrives, with no check of its bytes.
        bleRequestList.add(new TemperatureNotificationRequest(false) {
            @Override
            public boolean analyzeData(Context context, byte[] value) {
                currentBleStatus = BleCallback.BleStatus.START_OTA;
                return true;
            }
        });
        return bleRequestList;
    }

    @Override
    public List<BleRequest> makeDeviceSleep() {
        List<BleRequest> bleRequestList = new ArrayList<>();
        // A single-request list; sleep needs no read-back.
        bleRequestList.add(new MakeDeviceSleepRequest());
        return bleRequestList;
    }

    /**
     * Entering debug mode is followed by a read of the debug info.
     */
    @Override
    public List<BleRequest> enterDebugMode() {
        List<BleRequest> bleRequestList = new ArrayList<>();
        bleRequestList.add(new EnterDebugModeRequest());
        // RefreshDebugInfoRequest sits between entering debug mode and reading the info, so the
        // read runs after both.
        bleRequestList.add(new RefreshDebugInfoRequest());
        bleRequestList.add(new DebugInfoRequest());
        return bleRequestList;
    }

    @Override
    public List<BleRequest> quitDebugMode() {
        List<BleRequest> bleRequestList = new ArrayList<>();
        // Quitting debug mode queues only the command, with no read afterwards.
        bleRequestList.add(new QuitDebugModeRequest());
        return bleRequestList;
    }

    @Override
    public List<BleRequest> triggerBeep() {
        List<BleRequest> bleRequestList = new ArrayList<>();
        // A single request; nothing is read back after the beep.
        bleRequestList.add(new TriggerBeepRequest());
        return bleRequestList;
    }

    /**
     * The unit is read back after the write and stored, since the ear thermometer's connect
     * sequence writes the stored unit again.
     */
    @Override
    public List<BleRequest> setUnit(byte[] unit) {
        List<BleRequest> bleRequestList = new ArrayList<>();
        // The caller's bytes are passed on as they are, with no check that they form a valid unit
        // command.
        bleRequestList.add(new UnitWriteRequest(unit));
        bleRequestList.add(new RefreshUnitRequest());
        // This read runs after RefreshUnitRequest, so it returns the unit as it stands after the
        // write.
        bleRequestList.add(new UnitReadRequest());
        return bleRequestList;
    }

    @Override
    public List<BleRequest> setVoice(byte[] voice) {
        List<BleRequest> bleRequestList = new ArrayList<>();
        // Unlike setUnit, the voice write is not read back.
        bleRequestList.add(new VoiceWriteRequest(voice));
        return bleRequestList;
    }
}
