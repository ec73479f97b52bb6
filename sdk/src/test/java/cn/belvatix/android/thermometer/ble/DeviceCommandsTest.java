package cn.belvatix.android.thermometer.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import cn.belvatix.android.thermometer.Phone;
import cn.belvatix.android.thermometer.ble.model.AlarmTimeModel;
import cn.belvatix.android.thermometer.ble.model.Growp;
import cn.belvatix.android.thermometer.ble.utils.BatteryServiceUtil;
import cn.belvatix.android.thermometer.ble.utils.CustomServiceUtil;
import cn.belvatix.android.thermometer.ble.utils.GrowpUnitServiceUtil;
import cn.belvatix.android.thermometer.stubs.device.DeviceStandIn;
import cn.belvatix.android.thermometer.stubs.device.ScaleStandIn;
import cn.belvatix.android.thermometer.stubs.device.ThermometerStandIn;
import cn.belvatix.be.model.DeviceType;

import com.basic.util.ClsUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Alarm, beep, debug mode, OTA and the scale, through BelvatixBleDevice against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceCommandsTest {

    private Application context;
    private final List<BleCallback.BleStatus> statuses = new ArrayList<>();
    private final List<Object> objects = new ArrayList<>();
    private final BleCallback recorder = new BleCallback() {
        @Override
        public void callback(BleStatus what, Object obj) {
            statuses.add(what);
            objects.add(obj);
        }
    };

    @Before
    public void setUp() throws Exception {
        context = Phone.ready();
    }

    @Test
    public void setAlarmWritesTheAlarmAndReportsSetAlarm() throws Exception {
        ThermometerStandIn basal = thermometer();
        BelvatixBleDevice device = connect(DeviceType.BASAL_THERMOMETER, basal);

        device.setAlarm(new AlarmTimeModel(0x3E, 7, 30));
        Phone.idle(1);

        List<byte[]> settings = basal.writes(Constants.UUID_CUSTOM_REFRESH_SETTING);
        assertArrayEquals(CustomServiceUtil.REFRESH_ALARM, settings.get(settings.size() - 1));
        List<byte[]> alarms = basal.writes(Constants.UUID_CUSTOM_READ);
        assertArrayEquals(new byte[]{0x3E, 7, 30}, alarms.get(alarms.size() - 1));
        assertEquals(BleCallback.BleStatus.SET_ALARM, last());
    }

    @Test
    public void beepAndDebugModeReachTheDeviceAndTheDebugInfoIsStored() throws Exception {
        ThermometerStandIn basal = thermometer();
        BelvatixBleDevice device = connect(DeviceType.BASAL_THERMOMETER, basal);

        device.triggerBeep();
        Phone.idle(1);
        List<byte[]> settings = basal.writes(Constants.UUID_CUSTOM_REFRESH_SETTING);
        assertArrayEquals(CustomServiceUtil.TRIGGER_BEEP, settings.get(settings.size() - 1));

        device.enterDebug();
        Phone.idle(1);
        assertEquals(ClsUtil.Bytes2HexString(ThermometerStandIn.DEBUG_INFO),
                context.getSharedPreferences("DEBUG_INFO", 0).getString("THERMOMETER", null));

        device.quitDebug();
        Phone.idle(1);
        assertArrayEquals(CustomServiceUtil.QUIT_DEBUG, settings.get(settings.size() - 1));
    }

    @Test
    public void doOtaSendsTheImageOverSuotaWithProgressAndEnd() throws Exception {
        ThermometerStandIn basal = thermometer();
        BelvatixBleDevice device = connect(DeviceType.BASAL_THERMOMETER, basal);
        byte[] image = new byte[1000];
        new Random(7).nextBytes(image);
        statuses.clear();
        objects.clear();

        device.doOta(new ByteArrayInputStream(image));
        Phone.idle(1);

        assertArrayEquals(image, basal.suota().getImage());
        assertTrue(basal.suota().isReset());
        assertEquals(BleCallback.BleStatus.START_OTA, statuses.get(0));
        List<Object> progress = new ArrayList<>();
        for (int i = 0; i < statuses.size(); i++) {
            if (statuses.get(i) == BleCallback.BleStatus.PROGRESS_OTA) {
                progress.add(objects.get(i));
            }
        }
        assertEquals(Arrays.<Object>asList(24, 48, 72, 96, 100), progress);
        assertEquals(BleCallback.BleStatus.END_OTA, last());
        assertFalse(device.isDoingOTA());
    }

    @Test
    public void doOtaWithAnEmptyImageFails() throws Exception {
        ThermometerStandIn basal = thermometer();
        BelvatixBleDevice device = connect(DeviceType.BASAL_THERMOMETER, basal);

        device.doOta(new ByteArrayInputStream(new byte[0]));
        Phone.idle(1);

        assertTrue(statuses.contains(BleCallback.BleStatus.OPERATE_FAIL));
        assertFalse(statuses.contains(BleCallback.BleStatus.PROGRESS_OTA));
    }

    @Test
    public void commandsBeforeConnectingAreDroppedWithoutAReport() throws Exception {
        BelvatixBleDevice device = device(DeviceType.BASAL_THERMOMETER);

        device.setAlarm(new AlarmTimeModel(1, 8, 0));
        device.triggerBeep();
        device.enterDebug();
        Phone.idle(1);

        assertTrue(statuses.isEmpty());
    }

    @Test
    public void scaleConnectWritesTheStoredUnitsAndItsReadingsArriveAsGrowp() throws Exception {
        GrowpUnitServiceUtil.setWeightUnit(context, GrowpUnitServiceUtil.Weight.POUND.getValue());
        GrowpUnitServiceUtil.setHeightUnit(context, GrowpUnitServiceUtil.Height.INCH.getValue());
        ScaleStandIn scale = new ScaleStandIn(context, "C4:7C:8D:00:00:03", "W1.0.4", "HW-1", "SN0007", 64,
                (int) (System.currentTimeMillis() / 1000));
        connect(DeviceType.GROWP, scale);

        List<byte[]> settings = scale.writes(Constants.UUID_CUSTOM_REFRESH_SETTING);
        assertArrayEquals(CustomServiceUtil.SET_UNIT_LBS, settings.get(1));
        assertArrayEquals(CustomServiceUtil.SET_UNIT_IN, settings.get(2));
        assertEquals(64, BatteryServiceUtil.getBatteryLevel(context, DeviceType.GROWP));
        assertTrue(statuses.contains(BleCallback.BleStatus.GET_WEIGHT_BATTERY));

        int takenAt = (int) (System.currentTimeMillis() / 1000) - 600;
        assertTrue(scale.sendReading(72.35, 168.4, takenAt));
        Phone.idle(1);

        JsonObject height = growth(objects.size() - 2, takenAt);
        assertEquals(168.4, height.get("height").getAsDouble(), 1e-9);
        JsonObject weight = growth(objects.size() - 1, takenAt);
        assertEquals(72.35, weight.get("weight").getAsDouble(), 1e-9);
    }

    @Test
    public void scaleSetUnitWritesTheUnitAndReportsSetUnitGrowp() throws Exception {
        ScaleStandIn scale = new ScaleStandIn(context, "C4:7C:8D:00:00:03", "W1.0.4", "HW-1", "SN0007", 64,
                (int) (System.currentTimeMillis() / 1000));
        BelvatixBleDevice device = connect(DeviceType.GROWP, scale);

        device.setUnit(BelvatixBleDevice.UnitType.KG);
        Phone.idle(1);

        List<byte[]> settings = scale.writes(Constants.UUID_CUSTOM_REFRESH_SETTING);
        assertArrayEquals(CustomServiceUtil.SET_UNIT_KG, settings.get(settings.size() - 1));
        assertEquals(BleCallback.BleStatus.SET_UNIT_GROWP, last());
    }

    private JsonObject growth(int index, int takenAt) {
        assertEquals(BleCallback.BleStatus.MEASURE_GET, statuses.get(index));
        Growp growp = (Growp) objects.get(index);
        assertEquals(takenAt, growp.getMeasureTimestamp());
        return JsonParser.parseString(growp.getDetail()).getAsJsonObject();
    }

    private ThermometerStandIn thermometer() {
        return new ThermometerStandIn(context, ThermometerStandIn.BASAL, "C4:7C:8D:00:00:01", "V2.1.7", "HW-3", "SN0042", 83,
                (int) (System.currentTimeMillis() / 1000));
    }

    private BelvatixBleDevice device(DeviceType type) throws Exception {
        BelvatixBLE.getInstance().init(context, type);
        BelvatixBleDevice device = BelvatixBLE.getInstance().getBleDevice(type);
        device.registerBleCallback(recorder);
        return device;
    }

    private BelvatixBleDevice connect(DeviceType type, DeviceStandIn standIn) throws Exception {
        BelvatixBleDevice device = device(type);
        device.connect(standIn.getAddress());
        Phone.idle(2);
        return device;
    }

    private BleCallback.BleStatus last() {
        return statuses.get(statuses.size() - 1);
    }
}
