package cn.belvatix.android.thermometer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The phone the tests run on. */
public final class Phone {

    private Phone() {
    }

    /**
     * A phone with Bluetooth LE, Bluetooth on and the location permissions granted; the SDK's
     * BLE singleton forgets the devices of earlier tests.
     */
    public static Application ready() throws Exception {
        // The BLE singleton outlives each test's application, so its devices are cleared before
        // this test's setup.
        Singletons.resetBle();
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Both location permissions are granted; a test that wants one missing denies it
        // afterwards.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // Enabled here so scans pass the Bluetooth check; a test turns the adapter off to get
        // NotEnableBleException.
        shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        return context;
    }

    /** Runs what the main looper has due within the next seconds. */
    public static void idle(int seconds) {
        // Advances the looper's virtual clock, so delayed posts such as reconnects and scan
        // timeouts run without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
