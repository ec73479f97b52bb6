package cn.belvatix.android.thermometer.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import cn.belvatix.android.thermometer.Phone;
import cn.belvatix.android.thermometer.ble.exceptions.NoPermissionException;
import cn.belvatix.android.thermometer.ble.exceptions.NotEnableBleException;
import cn.belvatix.android.thermometer.ble.model.AlarmTimeModel;
import cn.belvatix.android.thermometer.ble.model.Growp;
import cn.belvatix.android.thermometer.ble.model.Temperature;
import cn.belvatix.android.thermometer.ble.utils.BatteryServiceUtil;
import cn.belvatix.android.thermometer.ble.utils.CustomServiceUtil;
import cn.belvatix.android.thermometer.ble.utils.DeviceInformationServiceUtil;
import cn.belvatix.android.thermometer.ble.utils.GrowpUnitServiceUtil;
import cn.belvatix.android.thermometer.ble.utils.HealthThermometerServiceUtil;
import cn.belvatix.android.thermometer.stubs.device.DeviceStandIn;
import cn.belvatix.android.thermometer.stubs.device.ScaleStandIn;
import cn.belvatix.android.thermometer.stubs.device.ThermometerStandIn;
import cn.belvatix.be.model.DeviceType;

import com.basic.thread.LollypopThreadPool;
import com.basic.util.ClsUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The device API (BelvatixBLE / BelvatixBleDevice) against the thermometer and scale stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class BelvatixBleDeviceTest {

    private Application context;
    /**
     * The two lists grow together, so objects.get(i) is the payload reported with statuses.get(i);
     * JUnit builds a new test instance per test, so both start empty each time.
     */
    private final List<BleCallback.BleStatus> statuses = new ArrayList<>();
    private final List<Object> objects = new ArrayList<>();
    private final BleCallback recorder = new BleCallback() {
        @Override
        public void callback(BleStatus what, Object obj) {
            statuses.add(what);
            objects.add(obj);
        }
    };

    /**
     * Phone.ready clears the BLE singleton's device list, so devices from earlier tests do not
     * leak in.
     */
    @Before
    public void setUp() throws Exception {
        context = Phone.ready();
    }

    @Test
    public void scanFindsTheDeviceByItsExactName() throws Exception {
        ThermometerStandIn ear = standIn(ThermometerStandIn.EAR, "C4:7C:8D:00:00:02");
        ThermometerStandIn basal = standIn(ThermometerStandIn.BASAL, "C4:7C:8D:00:00:01");
        scan(device(DeviceType.BASAL_THERMOMETER), ear, basal);
        assertEquals(BleCallback.BleStatus.SCAN_SUC, last());
        assertEquals(basal.getAddress(), lastObject());
    }

    @Test
    public void scanFailsWhenNoneIsNear() throws Exception {
        // Only a non-matching device advertises, so the scan window runs out within the 11 idled
        // seconds and SCAN_FAIL is the last report.
        scan(device(DeviceType.BASAL_THERMOMETER), standIn(ThermometerStandIn.EAR, "C4:7C:8D:00:00:02"));
        assertEquals(BleCallback.BleStatus.SCAN_FAIL, last());
    }

    @Test
    public void connectReadsAndStoresTheDeviceInformation() throws Exception {
        connect(DeviceType.BASAL_THERMOMETER, standIn(ThermometerStandIn.BASAL, "C4:7C:8D:00:00:01"));
        assertTrue(statuses.contains(BleCallback.BleStatus.CONNECTED));
        assertTrue(statuses.contains(BleCallback.BleStatus.GET_BATTERY));
        // After the 2 idled seconds the connect sequence has finished; MEASURE_START must be the
        // final report, after CONNECTED and GET_BATTERY.
        assertEquals(BleCallback.BleStatus.MEASURE_START, last());
        DeviceType type = DeviceType.BASAL_THERMOMETER;
        assertEquals("V2.1.7", DeviceInformationServiceUtil.getFirmwareVersion(context, type));
        assertEquals("HW-3", DeviceInformationServiceUtil.getHardwareVersion(context, type));
        assertEquals("SN0042", DeviceInformationServiceUtil.getSN(context, type));
        assertEquals(83, BatteryServiceUtil.getBatteryLevel(context, type));
    }

    @Test
    public void readingsInCelsiusAndFahrenheitArriveAsMeasureGet() throws Exception {
        ThermometerStandIn basal = standIn(ThermometerStandIn.BASAL, "C4:7C:8D:00:00:01");
        connect(DeviceType.BASAL_THERMOMETER, basal);
        int takenAt = (int) (System.currentTimeMillis() / 1000) - 3600;

        // 36.58 °C is expected back as 3658 hundredths.
        assertTrue(basal.sendTemperature(36.58, false, takenAt));
        Phone.idle(1);
        assertReading(3658, takenAt);

        // A Fahrenheit reading is converted: (98.24 − 32) × 5 / 9 = 36.80 °C, so 3680 hundredths.
        assertTrue(basal.sendTemperature(98.24, true, takenAt + 60));
        Phone.idle(1);
        assertReading(3680, takenAt + 60);
    }

    @Test
    public void indoorTemperatureReadsItsLowByteUnsignedAndConvertsFahrenheit() {
        // As a signed Java byte 0xC8 is −56, so expecting 200 shows the byte is read unsigned.
        assertEquals(200, HealthThermometerServiceUtil.decodeIndoorTemperature(new byte[]{0, 0, 0, (byte) 0xC8, 0}));
        // 98.60 F is 37.00 C.
        assertEquals(3700, HealthThermometerServiceUtil.decodeIndoorTemperature(new byte[]{1, 0, 0, (byte) 0x84, 0x26}));
    }

    @Test
    public void setUnitAndSetVoiceWriteTheirBytesToTheEarThermometer() throws Exception {
        ThermometerStandIn ear = standIn(ThermometerStandIn.EAR, "C4:7C:8D:00:00:02");
        BelvatixBleDevice device = connect(DeviceType.SMARTTHERMO, ear);
        List<byte[]> writes = ear.writes(Constants.UUID_CUSTOM_REFRESH_SETTING);
        int before = writes.size();

        device.setUnit(BelvatixBleDevice.UnitType.F);
        device.setVoice(BelvatixBleDevice.VoiceType.MUTE);
        Phone.idle(1);

        // setUnit's bytes are the first new write and setVoice's are the last, so the two commands
        // reach the device in call order.
        assertArrayEquals(CustomServiceUtil.SET_UNIT_F, writes.get(before));
        assertArrayEquals(CustomServiceUtil.VOICE_QUIET, writes.get(writes.size() - 1));
    }

    @Test(expected = NoPermissionException.class)
    public void scanWithoutLocationPermissionThrows() throws Exception {
        // Only fine location is denied while coarse stays granted, and scan is still expected to
        // throw.
        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        device(DeviceType.BASAL_THERMOMETER).scan();
    }

    @Test(expected = NotEnableBleException.class)
    public void scanWithBluetoothOffThrows() throws Exception {
        // With the adapter off, scan must throw before any callback runs.
        shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);
        device(DeviceType.BASAL_THERMOMETER).scan();
    }

    @Test
    public void setAlarmWritesTheAlarmAndReportsSetAlarm() throws Exception {
        ThermometerStandIn basal = standIn(ThermometerStandIn.BASAL, "C4:7C:8D:00:00:01");
        BelvatixBleDevice device = connect(DeviceType.BASAL_THERMOMETER, basal);

        // The three model values are expected to reach the device unchanged, as the bytes asserted
        // below.
        device.setAlarm(new AlarmTimeModel(0x3E, 7, 30));
        Phone.idle(1);

        List<byte[]> settings = basal.writes(Constants.UUID_CUSTOM_REFRESH_SETTING);
        // The alarm takes two writes: the REFRESH_ALARM command on the refresh-setting
        // characteristic and the alarm bytes on UUID_CUSTOM_READ.
        assertArrayEquals(CustomServiceUtil.REFRESH_ALARM, settings.get(settings.size() - 1));
        List<byte[]> alarms = basal.writes(Constants.UUID_CUSTOM_READ);
        assertArrayEquals(new byte[]{0x3E, 7, 30}, alarms.get(alarms.size() - 1));
        assertEquals(BleCallback.BleStatus.SET_ALARM, last());
    }

    @Test
    public void beepAndDebugModeReachTheDeviceAndTheDebugInfoIsStored() throws Exception {
        ThermometerStandIn basal = standIn(ThermometerStandIn.BASAL, "C4:7C:8D:00:00:01");
        BelvatixBleDevice device = connect(DeviceType.BASAL_THERMOMETER, basal);

        device.triggerBeep();
        Phone.idle(1);
        List<byte[]> settings = basal.writes(Constants.UUID_CUSTOM_REFRESH_SETTING);
        // The same settings list is read again after enterDebug and quitDebug, relying on it to
        // hold the later writes too.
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
        ThermometerStandIn basal = standIn(ThermometerStandIn.BASAL, "C4:7C:8D:00:00:01");
        BelvatixBleDevice device = connect(DeviceType.BASAL_THERMOMETER, basal);
        byte[] image = new byte[1000];
        // A fixed seed gives the same 1000 bytes on every run.
        new Random(7).nextBytes(image);
        // Drops the connect reports, so statuses.get(0) must be the OTA's START_OTA.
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
        // The list holds boxed Integers, so the progress payloads must be Integer percentages:
        // steps of 24, then 100 at the end.
        assertEquals(Arrays.<Object>asList(24, 48, 72, 96, 100), progress);
        assertEquals(BleCallback.BleStatus.END_OTA, last());
        // Once END_OTA is reported the device no longer counts as doing an OTA.
        assertFalse(device.isDoingOTA());
    }

    @Test
    public void doOtaWithAnEmptyOrUnreadableImageFails() throws Exception {
        ThermometerStandIn basal = standIn(ThermometerStandIn.BASAL, "C4:7C:8D:00:00:01");
        BelvatixBleDevice device = connect(DeviceType.BASAL_THERMOMETER, basal);

        // An empty image must fail with OPERATE_FAIL before any progress is reported.
        device.doOta(new ByteArrayInputStream(new byte[0]));
        Phone.idle(1);

        assertTrue(statuses.contains(BleCallback.BleStatus.OPERATE_FAIL));
        assertFalse(statuses.contains(BleCallback.BleStatus.PROGRESS_OTA));

        statuses.clear();
        // This stream reports 1000 bytes available but fails on read, so the failure comes from
        // reading, not from an empty size.
        device.doOta(new InputStream() {
            @Override
            public int available() {
                return 1000;
            }

            @Override
            public int read() throws IOException {
                throw new IOException("read failed");
            }
        });
        Phone.idle(1);

        assertTrue(statuses.contains(BleCallback.BleStatus.OPERATE_FAIL));
        assertFalse(statuses.contains(BleCallback.BleStatus.PROGRESS_OTA));
    }

    @Test
    public void aConnectWhileTheLinkReconnectsOpensOneLink() throws Exception {
        ThermometerStandIn basal = standIn(ThermometerStandIn.BASAL, "C4:7C:8D:00:00:01");
        BelvatixBleDevice device = connect(DeviceType.BASAL_THERMOMETER, basal);
        ShadowBluetoothDevice remote = shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()
                .getRemoteDevice(basal.getAddress()));
        // Counts the GATT links opened so far, so the check below can see how many the reconnect
        // adds.
        int links = remote.getBluetoothGatts().size();

        // The link drops, so a reconnect is due in a second; the app connects before that.
        shadowOf(remote.getBluetoothGatts().get(links - 1)).notifyDisconnection(basal.getAddress());
        device.connect(basal.getAddress());
        Phone.idle(2);

        // Exactly one new link: the pending reconnect and the app's connect must not open a link
        // each.
        assertEquals(links + 1, remote.getBluetoothGatts().size());
        assertEquals(BleCallback.BleStatus.MEASURE_START, last());
    }

    @Test
    public void commandsBeforeConnectingAreDroppedWithoutAReport() throws Exception {
        BelvatixBleDevice device = device(DeviceType.BASAL_THERMOMETER);

        // No connect was made, so these commands must neither reach a device nor report, not even
        // a failure.
        device.setAlarm(new AlarmTimeModel(1, 8, 0));
        device.triggerBeep();
        device.enterDebug();
        Phone.idle(1);

        assertTrue(statuses.isEmpty());
    }

    @Test
    public void scaleConnectWritesTheStoredUnitsAndItsReadingsArriveAsGrowp() throws Exception {
        // The stored units are set before connecting, so connect is expected to push them to the
        // scale.
        GrowpUnitServiceUtil.setWeightUnit(context, GrowpUnitServiceUtil.Weight.POUND.getValue());
        GrowpUnitServiceUtil.setHeightUnit(context, GrowpUnitServiceUtil.Height.INCH.getValue());
        ScaleStandIn scale = new ScaleStandIn(context, "C4:7C:8D:00:00:03", "W1.0.4", "HW-1", "SN0007", 64,
                (int) (System.currentTimeMillis() / 1000));
        connect(DeviceType.GROWP, scale);

        List<byte[]> settings = scale.writes(Constants.UUID_CUSTOM_REFRESH_SETTING);
        // The test expects the weight unit as the second write to the refresh-setting
        // characteristic and the height unit as the third.
        assertArrayEquals(CustomServiceUtil.SET_UNIT_LBS, settings.get(1));
        assertArrayEquals(CustomServiceUtil.SET_UNIT_IN, settings.get(2));
        assertEquals(64, BatteryServiceUtil.getBatteryLevel(context, DeviceType.GROWP));
        assertTrue(statuses.contains(BleCallback.BleStatus.GET_WEIGHT_BATTERY));

        int takenAt = (int) (System.currentTimeMillis() / 1000) - 600;
        assertTrue(scale.sendReading(72.35, 168.4, takenAt));
        Phone.idle(1);

        // One scale reading arrives as two MEASURE_GET reports: height second to last, weight
        // last, each a Growp whose detail is JSON.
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

    private ThermometerStandIn standIn(String name, String address) {
        return new ThermometerStandIn(context, name, address, "V2.1.7", "HW-3", "SN0042", 83,
                (int) (System.currentTimeMillis() / 1000) - 7200);
    }

    /**
     * init must run before getBleDevice for that type; the recorder is registered before any
     * command, so no report is missed.
     */
    private BelvatixBleDevice device(DeviceType type) throws Exception {
        BelvatixBLE.getInstance().init(context, type);
        BelvatixBleDevice device = BelvatixBLE.getInstance().getBleDevice(type);
        device.registerBleCallback(recorder);
        return device;
    }

    /**
     * Scans while the given stand-ins advertise, until the scan window ends.
     */
    private void scan(BelvatixBleDevice device, DeviceStandIn... near) throws Exception {
        device.scan();
        shadowOf(LollypopThreadPool.getInstance().get("BLE_SCAN").getLooper()).idle();
        for (DeviceStandIn standIn : near) {
            standIn.advertise();
        }
        // 11 seconds lets the scan window end, so the scan result is reported before the caller
        // checks it.
        Phone.idle(11);
    }

    private BelvatixBleDevice connect(DeviceType type, DeviceStandIn standIn) throws Exception {
        BelvatixBleDevice device = device(type);
        device.connect(standIn.getAddress());
        // Two seconds of main-looper time is enough for the connect sequence the tests expect to
        // end with MEASURE_START.
        Phone.idle(2);
        return device;
    }

    private void assertReading(int hundredths, int takenAt) {
        assertEquals(BleCallback.BleStatus.MEASURE_GET, last());
        Temperature temperature = (Temperature) lastObject();
        // getTemperatureInt is compared in hundredths of a degree Celsius, e.g. 3658 for 36.58 °C.
        assertEquals(hundredths, temperature.getTemperatureInt());
        assertEquals(takenAt, temperature.getMeasureTimestamp());
    }

    private JsonObject growth(int index, int takenAt) {
        // Checks the status at the same index, because objects alone do not say which report
        // carried them.
        assertEquals(BleCallback.BleStatus.MEASURE_GET, statuses.get(index));
        Growp growp = (Growp) objects.get(index);
        assertEquals(takenAt, growp.getMeasureTimestamp());
        return JsonParser.parseString(growp.getDetail()).getAsJsonObject();
    }

    /**
     * Throws IndexOutOfBoundsException when nothing was reported, failing the test.
     */
    private BleCallback.BleStatus last() {
        return statuses.get(statuses.size() - 1);
    }

    private Object lastObject() {
        return objects.get(objects.size() - 1);
    }
}
