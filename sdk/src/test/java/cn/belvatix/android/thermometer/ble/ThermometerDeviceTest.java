package cn.belvatix.android.thermometer.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import cn.belvatix.android.thermometer.Phone;
import cn.belvatix.android.thermometer.ble.exceptions.NoPermissionException;
import cn.belvatix.android.thermometer.ble.exceptions.NotEnableBleException;
import cn.belvatix.android.thermometer.ble.model.Temperature;
import cn.belvatix.android.thermometer.ble.utils.BatteryServiceUtil;
import cn.belvatix.android.thermometer.ble.utils.CustomServiceUtil;
import cn.belvatix.android.thermometer.ble.utils.DeviceInformationServiceUtil;
import cn.belvatix.android.thermometer.ble.utils.HealthThermometerServiceUtil;
import cn.belvatix.android.thermometer.stubs.device.DeviceStandIn;
import cn.belvatix.android.thermometer.stubs.device.ThermometerStandIn;
import cn.belvatix.be.model.DeviceType;

import com.basic.thread.LollypopThreadPool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The device API (BelvatixBLE / BelvatixBleDevice) against the thermometer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ThermometerDeviceTest {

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
    public void scanFindsTheDeviceByItsExactName() throws Exception {
        ThermometerStandIn ear = standIn(ThermometerStandIn.EAR, "C4:7C:8D:00:00:02");
        ThermometerStandIn basal = standIn(ThermometerStandIn.BASAL, "C4:7C:8D:00:00:01");
        scan(device(DeviceType.BASAL_THERMOMETER), ear, basal);
        assertEquals(BleCallback.BleStatus.SCAN_SUC, last());
        assertEquals(basal.getAddress(), lastObject());
    }

    @Test
    public void scanFailsWhenNoneIsNear() throws Exception {
        scan(device(DeviceType.BASAL_THERMOMETER), standIn(ThermometerStandIn.EAR, "C4:7C:8D:00:00:02"));
        assertEquals(BleCallback.BleStatus.SCAN_FAIL, last());
    }

    @Test
    public void connectReadsAndStoresTheDeviceInformation() throws Exception {
        connect(DeviceType.BASAL_THERMOMETER, standIn(ThermometerStandIn.BASAL, "C4:7C:8D:00:00:01"));
        assertTrue(statuses.contains(BleCallback.BleStatus.CONNECTED));
        assertTrue(statuses.contains(BleCallback.BleStatus.GET_BATTERY));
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

        assertTrue(basal.sendTemperature(36.58, false, takenAt));
        Phone.idle(1);
        assertReading(3658, takenAt);

        assertTrue(basal.sendTemperature(98.24, true, takenAt + 60));
        Phone.idle(1);
        assertReading(3680, takenAt + 60);
    }

    @Test
    public void indoorTemperatureReadsItsLowByteUnsigned() {
        assertEquals(200, HealthThermometerServiceUtil.decodeIndoorTemperature(new byte[]{0, 0, 0, (byte) 0xC8, 0}));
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

        assertArrayEquals(CustomServiceUtil.SET_UNIT_F, writes.get(before));
        assertArrayEquals(CustomServiceUtil.VOICE_QUIET, writes.get(writes.size() - 1));
    }

    @Test(expected = NoPermissionException.class)
    public void scanWithoutLocationPermissionThrows() throws Exception {
        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        device(DeviceType.BASAL_THERMOMETER).scan();
    }

    @Test(expected = NotEnableBleException.class)
    public void scanWithBluetoothOffThrows() throws Exception {
        shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);
        device(DeviceType.BASAL_THERMOMETER).scan();
    }

    private ThermometerStandIn standIn(String name, String address) {
        return new ThermometerStandIn(context, name, address, "V2.1.7", "HW-3", "SN0042", 83,
                (int) (System.currentTimeMillis() / 1000) - 7200);
    }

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
        Phone.idle(11);
    }

    private BelvatixBleDevice connect(DeviceType type, ThermometerStandIn standIn) throws Exception {
        BelvatixBleDevice device = device(type);
        device.connect(standIn.getAddress());
        Phone.idle(2);
        return device;
    }

    private void assertReading(int hundredths, int takenAt) {
        assertEquals(BleCallback.BleStatus.MEASURE_GET, last());
        Temperature temperature = (Temperature) lastObject();
        assertEquals(hundredths, temperature.getTemperatureInt());
        assertEquals(takenAt, temperature.getMeasureTimestamp());
    }

    private BleCallback.BleStatus last() {
        return statuses.get(statuses.size() - 1);
    }

    private Object lastObject() {
        return objects.get(objects.size() - 1);
    }
}
