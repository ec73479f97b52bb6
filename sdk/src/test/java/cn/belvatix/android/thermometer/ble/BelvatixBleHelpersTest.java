/*
 * Checks BelvatixBLE's helpers on a phone with Bluetooth LE and the adapter on but no location
 * permissions granted. The system screens are checked through the intents a real activity starts
 * for result, and GPS through the shadowed location manager. One test ties needOTA to the stored
 * firmware and shows release clearing the firmware, serial number and battery level; another shows
 * disableBle turning the adapter off.
 */
package cn.belvatix.android.thermometer.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;

import cn.belvatix.android.thermometer.Singletons;
import cn.belvatix.android.thermometer.ble.utils.BatteryServiceUtil;
import cn.belvatix.android.thermometer.ble.utils.DeviceInformationServiceUtil;
import cn.belvatix.be.model.DeviceType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * BelvatixBLE's helpers: the system screens it opens, GPS, the OTA check, release and disableBle.
 */
@RunWith(RobolectricTestRunner.class)
public class BelvatixBleHelpersTest {

    private Application context;
    private BluetoothAdapter adapter;
    /**
     * getInstance returns the same singleton to every test, which is why setUp clears its device
     * list first.
     */
    private final BelvatixBLE ble = BelvatixBLE.getInstance();

    @Before
    public void setUp() throws Exception {
        Singletons.resetBle();
        context = RuntimeEnvironment.getApplication();
        // The same steps as Phone.ready, except that the location permissions are not granted.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @Test
    public void enableBleAndTheSettingsScreensStartTheirIntents() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        ble.enableBle(activity);
        // Each assertStarted takes the next started activity, so the checks must follow the order
        // of the calls.
        assertStarted(activity, BluetoothAdapter.ACTION_REQUEST_ENABLE, null, BelvatixBLE.REQUEST_BLUETOOTH_CODE);
        ble.gotoSettings(activity, "com.example.thermo");
        // gotoSettings points the details screen at the given package through a package: URI.
        assertStarted(activity, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.example.thermo"),
                BelvatixBLE.REQUEST_GOTO_SETTINGS_CODE);
        ble.gotoGPSSetting(activity);
        assertStarted(activity, Settings.ACTION_LOCATION_SOURCE_SETTINGS, null, BelvatixBLE.REQUEST_OPEN_GPS_CODE);
    }

    @Test
    public void isOpenGpsFollowsTheGpsProvider() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // isOpenGPS follows the GPS provider alone, going false and true with it.
        assertFalse(ble.isOpenGPS(context));
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(ble.isOpenGPS(context));
    }

    @Test
    public void needOtaWantsOnlyANewerFirmwareAndReleaseForgetsTheDevice() throws Exception {
        DeviceType type = DeviceType.BASAL_THERMOMETER;
        ble.init(context, type);
        DeviceInformationServiceUtil.setFirmwareVersion(context, "V2.1.7", type);
        DeviceInformationServiceUtil.setSN(context, "SN0042", type);
        BatteryServiceUtil.setBatteryLevel(context, 83, type);
        // Numeric comparison: 10 > 7 in the last part makes V2.1.10 newer, although as strings
        // "V2.1.10" sorts before "V2.1.7".
        assertTrue(ble.needOTA(context, type, "V2.1.10"));
        assertFalse(ble.needOTA(context, type, "V2.1.7"));

        ble.release(context, ble.getBleDevice(type));

        // release clears the stored values back to their empty defaults: "" for strings, 0 for the
        // battery level.
        assertEquals("", DeviceInformationServiceUtil.getFirmwareVersion(context, type));
        assertEquals("", DeviceInformationServiceUtil.getSN(context, type));
        assertEquals(0, BatteryServiceUtil.getBatteryLevel(context, type));
        // With no stored firmware there is nothing to compare, so no OTA is wanted even for a
        // newer version.
        assertFalse(ble.needOTA(context, type, "V2.1.10"));
    }

    @Test
    public void disableBleTurnsTheAdapterOff() {
        ble.init(context, DeviceType.BASAL_THERMOMETER);
        ble.disableBle();
        assertFalse(adapter.isEnabled());
    }

    private static void assertStarted(Activity activity, String action, Uri data, int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        // Screens that carry no data are expected with a null URI.
        assertEquals(data, started.intent.getData());
        assertEquals(requestCode, started.requestCode);
    }
}
