/*
 * Drives BelvatixSDK end to end under Robolectric, talking to a BackendStub HTTP server and
 * ThermometerStandIn devices. setUp resets the SDK singleton, gets the Application from
 * Phone.ready, starts the backend and clears any stored authorization. It then calls init and
 * registers one callback, which appends each createUser, login, connect and temperature result to
 * a list. Tests start SDK calls and then check those lists, CacheManager, the backend's records or
 * the exceptions thrown. HTTP results are waited for with await, and BLE work is moved on with
 * advertise and Phone.idle. tearDown stops the backend after every test.
 */
package cn.belvatix.android.thermometer.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import cn.belvatix.android.thermometer.Phone;
import cn.belvatix.android.thermometer.Singletons;
import cn.belvatix.android.thermometer.ble.Constants;
import cn.belvatix.android.thermometer.ble.model.Temperature;
import cn.belvatix.android.thermometer.ble.utils.CustomServiceUtil;
import cn.belvatix.android.thermometer.device.storage.DeviceInfo;
import cn.belvatix.android.thermometer.network.R;
import cn.belvatix.android.thermometer.network.basic.AuthorizationManager;
import cn.belvatix.android.thermometer.network.basic.Response;
import cn.belvatix.android.thermometer.stubs.backend.BackendStub;
import cn.belvatix.android.thermometer.stubs.device.DeviceStandIn;
import cn.belvatix.android.thermometer.stubs.device.ThermometerStandIn;
import cn.belvatix.be.exception.BelvatixException;
import cn.belvatix.be.model.DeviceType;

import com.basic.thread.LollypopThreadPool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The SDK facade end to end, against the backend and device stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BelvatixSDKTest {

    private static final String APP_KEY = "app-key";

    private Application context;
    private BackendStub backend;
    private BelvatixSDK sdk;
    /**
     * Copy-on-write lists, because results can be appended from threads other than the test thread
     * while it polls their sizes; each callback adds exactly one entry, so a size is a count of
     * answers.
     */
    private final List<Response> created = new CopyOnWriteArrayList<>();
    private final List<Response> logins = new CopyOnWriteArrayList<>();
    private final List<Boolean> connects = new CopyOnWriteArrayList<>();
    private final List<Temperature> readings = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Replaces the static ourInstance field so that getInstance gives a new SDK that was never
        // initialised; without it, the previous test's init, callback and state would carry over,
        // and the refusal test below would not see "Not initialize.".
        Singletons.renew(BelvatixSDK.class, "ourInstance");
        context = Phone.ready();
        backend = BackendStub.start();
        // Clears any session saved by an earlier test so isLogin starts false, which
        // localSignInAndSignOut asserts first.
        AuthorizationManager.getInstance(context).clear(context);
        sdk = BelvatixSDK.getInstance();
        sdk.init(context);
        sdk.registerCallback(new BelvatixSDK.BelvatixCallback() {
            public void createUser(Response result) {
                created.add(result);
            }

            public void login(Response result) {
                logins.add(result);
            }

            public void connect(boolean success) {
                connects.add(success);
            }

            // Disconnects are not recorded; tests check the state after disconnect through
            // getDeviceInfo instead.
            public void disconnect() {
            }

            public void receiveTemperature(Temperature temperature) {
                readings.add(temperature);
            }
        });
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void createUserAndSignInSaveTheSessionOrReportTheBackendsError() {
        // A new phone number. On success the SDK stores the session itself, so CacheManager's user
        // id and family member id must equal BackendStub's record for that phone, and isLogin
        // turns true without a separate signIn.
        sdk.createUser(context, APP_KEY, 13900000001L, "pass-1");
        await(() -> created.size() == 1);
        assertTrue(created.get(0).isSuccessful());
        BackendStub.StoredUser user = backend.userByPhone(13900000001L);
        assertEquals(user.id, CacheManager.getInstance().getUserId(context));
        assertEquals(user.selfMemberId, CacheManager.getInstance().getFamilyMemberId(context));
        assertTrue(sdk.isLogin(context));

        // Same phone again with another password: the backend refuses it, and the message is the
        // app's localised text for the user-exists code, not the server's raw text.
        sdk.createUser(context, APP_KEY, 13900000001L, "pass-2");
        await(() -> created.size() == 2);
        assertEquals(context.getString(R.string.code_user_exist), created.get(1).getMessage());

        // The wrong password gives the password-error text; the right one succeeds, so the failure
        // came from the password and not from the account.
        sdk.signIn(context, APP_KEY, 13900000001L, "wrong");
        await(() -> logins.size() == 1);
        assertFalse(logins.get(0).isSuccessful());
        assertEquals(context.getString(R.string.code_password_error), logins.get(0).getMessage());

        sdk.signIn(context, APP_KEY, 13900000001L, "pass-1");
        await(() -> logins.size() == 2);
        assertTrue(logins.get(1).isSuccessful());
    }

    @Test
    public void localSignInAndSignOut() {
        assertFalse(sdk.isLogin(context));
        // The overload without a phone number answers synchronously through the createUser
        // callback, not login, so created is checked with no await; it gives family member id 1.
        sdk.signIn(context, APP_KEY, "pass");
        assertEquals(1, created.size());
        assertTrue(sdk.isLogin(context));
        assertEquals(1, CacheManager.getInstance().getFamilyMemberId(context));

        // An address is cached first so the test can show that signOut clears it as well, leaving
        // the empty string.
        CacheManager.getInstance().saveAddress(context, "C4:7C:8D:00:00:01");
        sdk.signOut(context);
        assertFalse(sdk.isLogin(context));
        assertEquals("", CacheManager.getInstance().getAddress(context));
    }

    @Test
    public void connectRefusesWhenNotInitialisedOrNotSignedIn() throws Exception {
        // Only the singleton is reset. getInstance now gives an uninitialised SDK ("Not
        // initialize."), while sdk still holds the instance set up in setUp, which is initialised
        // but not signed in ("no auth, signIn first!") and has no device ("ble error").
        Singletons.renew(BelvatixSDK.class, "ourInstance");
        assertRefused("Not initialize.", () -> BelvatixSDK.getInstance().connect());
        assertRefused("Not initialize.", () -> BelvatixSDK.getInstance().disconnect());
        assertRefused("no auth, signIn first!", () -> sdk.connect());
        assertRefused("ble error", () -> sdk.getDeviceInfo(context));
    }

    @Test
    public void connectScansCachesTheAddressAndUploadsReadingsAndDeviceInfo() throws Exception {
        sdk.createUser(context, APP_KEY, 13900000002L, "pass");
        await(() -> created.size() == 1);
        BackendStub.StoredUser user = backend.userByPhone(13900000002L);
        ThermometerStandIn basal = standIn(ThermometerStandIn.BASAL, "C4:7C:8D:00:00:01");

        sdk.connect();
        // connect only starts a scan; the basal thermometer is found while advertise runs, and
        // once the scan window ends the address is cached and the callback reports true once.
        advertise(basal);
        assertEquals(basal.getAddress(), CacheManager.getInstance().getAddress(context));
        assertEquals(List.of(true), connects);
        // Device details reach the backend over HTTP after connecting, so the test polls until
        // BackendStub has a record for the address; firmware "V2.1.7" and battery 83 are the
        // values standIn passes.
        await(() -> backend.device(basal.getAddress()) != null);
        assertEquals("V2.1.7", backend.device(basal.getAddress()).get("firmwareVersion").getAsString());
        assertEquals(83, backend.device(basal.getAddress()).get("batteryLevel").getAsInt());

        // Taken 600 seconds (ten minutes) ago. 36.58 degrees reaches the callback as 3658
        // hundredths after one idle step, and is then uploaded under the user's own family member.
        int takenAt = (int) (System.currentTimeMillis() / 1000) - 600;
        assertTrue(basal.sendTemperature(36.58, false, takenAt));
        Phone.idle(1);
        assertEquals(3658, readings.get(0).getTemperatureInt());
        await(() -> !backend.readings(user.id, user.selfMemberId).isEmpty());
        assertEquals(3658, backend.readings(user.id, user.selfMemberId).get(0).get("realResult").getAsInt());

        DeviceInfo info = sdk.getDeviceInfo(context);
        assertEquals(basal.getAddress(), info.getAddress());
        assertEquals(83, info.getBattery());
        assertEquals("V2.1.7", info.getVersion());
        // The basal thermometer refuses a unit change; only the ear type in the next tests accepts
        // it.
        assertRefused("only earmo can set unit", () -> sdk.setUnit(false));

        sdk.disconnect();
        Phone.idle(1);
        // After disconnect the message differs from the "ble error" shown when no device was ever
        // connected.
        assertRefused("bluetooth is not connected", () -> sdk.getDeviceInfo(context));
    }

    @Test
    public void connectReportsFalseWhenNothingIsNear() throws Exception {
        sdk.signIn(context, APP_KEY, "pass");
        sdk.connect();
        advertise(standIn(ThermometerStandIn.EAR, "C4:7C:8D:00:00:02"));
        // connect without a device type does not take the ear thermometer that is advertising, so
        // the scan window ends with false and no address is cached.
        assertEquals(List.of(false), connects);
        assertEquals("", CacheManager.getInstance().getAddress(context));
    }

    @Test
    public void connectGoesStraightToACachedAddressAndSetsTheEarThermometersUnit() throws Exception {
        sdk.signIn(context, APP_KEY, "pass");
        ThermometerStandIn ear = standIn(ThermometerStandIn.EAR, "C4:7C:8D:00:00:02");
        CacheManager.getInstance().saveAddress(context, ear.getAddress());

        // With a cached address, the typed connect goes straight to it: no advertise step is
        // needed, only idling while it connects.
        sdk.connect(DeviceType.SMARTTHERMO);
        Phone.idle(2);
        assertEquals(List.of(true), connects);

        List<byte[]> writes = ear.writes(Constants.UUID_CUSTOM_REFRESH_SETTING);
        // Connecting may already have written to this characteristic, so the count before setUnit
        // marks where its write lands. The list is read again after setUnit, so it must reflect
        // later writes; false selects Fahrenheit.
        int before = writes.size();
        sdk.setUnit(false);
        Phone.idle(1);
        assertArrayEquals(CustomServiceUtil.SET_UNIT_F, writes.get(before));
    }

    @Test
    public void requestLocationPermissionsReportsTheGrant() {
        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // Denied first, so the SDK has to ask for the permissions instead of answering at once.
        shadowOf(context).denyPermissions(permissions);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Boolean> granted = new CopyOnWriteArrayList<>();
        sdk.requestLocationPermissions(activity, (result, object) -> granted.add(result));
        // Nothing is reported until the permission dialog's reply arrives.
        assertTrue(granted.isEmpty());

        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The reply comes back as the result of the request intent with both permissions granted,
        // which fires the callback once with true.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, answer);
        assertEquals(List.of(true), granted);
    }

    /**
     * Every thermometer gets the same firmware, hardware, serial number and battery level of 83,
     * plus a timestamp 7200 seconds (two hours) before now; tests compare against these values.
     */
    private ThermometerStandIn standIn(String name, String address) {
        return new ThermometerStandIn(context, name, address, "V2.1.7", "HW-3", "SN0042", 83,
                (int) (System.currentTimeMillis() / 1000) - 7200);
    }

    /** Lets the scan that connect started see the stand-ins until its window ends. */
    private void advertise(DeviceStandIn... near) {
        // First runs the tasks queued on the BLE_SCAN thread's looper so the scan started by
        // connect is running before the thermometers advertise; Phone.idle(11) then moves past the
        // end of the window.
        shadowOf(LollypopThreadPool.getInstance().get("BLE_SCAN").getLooper()).idle();
        for (DeviceStandIn standIn : near) {
            standIn.advertise();
        }
        Phone.idle(11);
    }

    /** Idles the main looper until the condition holds; HTTP answers come on OkHttp's threads. */
    private static void await(BooleanSupplier condition) {
        // Allows 10 seconds in all and sleeps 10 ms between checks; the assertion comes before
        // each idle, so a result that never arrives fails the test instead of hanging it.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private interface Call {
        void run() throws Exception;
    }

    /**
     * Passes only on a BelvatixException with exactly this message; fail throws AssertionError,
     * which the catch does not take, and any other exception also propagates.
     */
    private static void assertRefused(String message, Call call) throws Exception {
        try {
            call.run();
            fail("not refused: " + message);
        } catch (BelvatixException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
