/*
 * Tests TemperatureManager's local reading storage and its REST calls. Before each test the
 * default time zone is set to Asia/Shanghai (then restored) and BelvatixStorage is initialised.
 * Local tests store readings through measure, which passes them to analyzeTemperatureFromDevice.
 * Backend tests call signIn first; it starts BackendStub and replaces userId and memberId with the
 * ids the backend issues, and measure and send then use those ids. Callbacks and events are waited
 * for on latches, with the main looper idled between polls. at builds timestamps in the default
 * zone and hundredths turns models into integer hundredths for comparison.
 */
package cn.belvatix.android.thermometer.temperature.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import cn.belvatix.android.thermometer.ble.model.Temperature;
import cn.belvatix.android.thermometer.ble.utils.UnitServiceUtil;
import cn.belvatix.android.thermometer.model.BelvatixStorage;
import cn.belvatix.android.thermometer.network.R;
import cn.belvatix.android.thermometer.network.basic.AuthorizationManager;
import cn.belvatix.android.thermometer.network.basic.ICallback;
import cn.belvatix.android.thermometer.network.basic.Response;
import cn.belvatix.android.thermometer.stubs.backend.BackendStub;
import cn.belvatix.android.thermometer.temperature.BelvatixTemperature;
import cn.belvatix.android.thermometer.temperature.RefreshCode;
import cn.belvatix.android.thermometer.temperature.storage.TemperatureModel;
import cn.belvatix.android.thermometer.user.network.UserRestServerImpl;
import cn.belvatix.be.auth.PasswordUtils;
import cn.belvatix.be.model.AppFlag;
import cn.belvatix.be.model.CreateUserResult;
import cn.belvatix.be.model.TemperatureHabit;
import cn.belvatix.be.model.User;

import com.basic.event.LollypopEventBus;
import com.basic.util.TimeUtil;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Jobs 16-18: TemperatureManager's local storage (ActiveAndroid stand-in) and its calls to the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TemperatureManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final TemperatureManager manager = TemperatureManager.getInstance();
    private TimeZone previousZone;
    private BackendStub backend;
    /**
     * The defaults are used by the local tests; signIn overwrites both with the backend's ids, so
     * they must not be read before it in backend tests.
     */
    private int userId = 7;
    private int memberId = 1001;

    @Before
    public void setUp() {
        // TimeZone.setDefault changes the whole JVM, so the old zone is kept and restored in
        // tearDown to keep it from leaking into later tests; at depends on it.
        previousZone = TimeZone.getDefault();
        // A zone in the backend's code table, so readings are stamped with its code.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        BelvatixStorage.initialize(context);
    }

    @After
    public void tearDown() {
        // backend is null in the local tests, which never call signIn.
        if (backend != null) {
            backend.stop();
        }
        TimeZone.setDefault(previousZone);
    }

    // ---- job 16: local storage

    @Test
    public void deviceReadingsAreReadBackByDayAndChartedAsEachDaysLowestReadingInRange() {
        // Fahrenheit is set before measuring, yet the expected values below are hundredths of a
        // Celsius degree, so getTemperature gives Celsius whatever the unit.
        UnitServiceUtil.setFahrenheit(context);
        measure(memberId, at(5, 6, 0), 3620, false);
        measure(memberId, at(5, 6, 10), 3500, false);
        measure(memberId, at(5, 6, 20), 3600, true);
        measure(memberId, at(6, 6, 0), 3650, false);
        measure(memberId + 1, at(5, 6, 5), 3610, false);

        // The day's readings in time order: the other member's 36.10 and the next day's 36.50 are
        // left out.
        assertEquals(Arrays.asList(3620, 3500, 3600), hundredths(manager.getTemperatures(memberId, new Date(at(5, 12, 0) * 1000L))));
        // 35.00 C (95.0 F) is below the chart's range, 36.00 C (96.8 F) the day's lowest inside it.
        assertEquals(Arrays.asList(3600, 3650), hundredths(manager.getChartShowData(context, at(5, 0, 0), at(7, 0, 0), memberId)));
    }

    @Test
    public void readingsOfTwoMembersAtTheSameSecondStayApart() {
        int second = at(5, 7, 0);
        measure(memberId, second, 3640, false);
        measure(memberId + 1, second, 3680, false);
        // A repeat for the same member and second fills in the other value of that member's row.
        measure(memberId + 1, second, 3650, true);

        // A reading with calculate false fills realResult and leaves accurateResult at 0; one with
        // calculate true fills accurateResult, as the other member's row shows.
        TemperatureModel mine = manager.getTemperature(memberId, second);
        assertEquals(Arrays.asList(3640, 0), Arrays.asList(mine.getRealResult(), mine.getAccurateResult()));
        TemperatureModel theirs = manager.getTemperature(memberId + 1, second);
        assertEquals(Arrays.asList(3680, 3650), Arrays.asList(theirs.getRealResult(), theirs.getAccurateResult()));
    }

    @Test
    public void todaysLastReadingAndTheDaysNotUploaded() {
        // today is the start of the current day in seconds. The readings fall at yesterday 09:00,
        // today 09:00 and 10:00, and 11:00 for the other member, which
        // getTodayLastTemperatureModel must skip.
        int today = TimeUtil.getTimestamp(TimeUtil.getDateBeginTimeInMillis(System.currentTimeMillis()));
        measure(memberId, today - 15 * 3600, 3630, false);
        measure(memberId, today + 9 * 3600, 3640, false);
        measure(memberId, today + 10 * 3600, 3610, false);
        measure(memberId + 1, today + 11 * 3600, 3700, false);

        assertEquals(today + 10 * 3600, manager.getTodayLastTemperatureModel(memberId).getTimestamp());
        // Two days (yesterday and today) still hold readings not uploaded; marking yesterday's
        // single reading uploaded leaves one.
        assertEquals(2, manager.getUnUploadedDays(memberId));

        TemperatureModel yesterdays = manager.getTemperature(memberId, today - 15 * 3600);
        yesterdays.setUpload(true);
        manager.updateTemperatures(Collections.singletonList(yesterdays));
        assertEquals(1, manager.getUnUploadedDays(memberId));
    }

    @Test
    public void manualInputIsKeptAndASecondInputForTheSameTimeUpdatesIt() {
        int time = at(5, 8, 0);
        // The value 3655 comes back as realResult, and a manual input starts as not uploaded.
        manager.saveManualInput(new TemperatureModel(userId, memberId, time, 0, 3655));
        TemperatureModel saved = manager.getTemperature(memberId, time);
        assertEquals(3655, saved.getRealResult());
        assertFalse(saved.isUpload());

        // A second input at the same member and time replaces the first instead of adding a row:
        // the day holds one entry, 36.70, still marked manual.
        manager.saveManualInput(new TemperatureModel(userId, memberId, time, 0, 3670));
        List<TemperatureModel> day = manager.getTemperatures(at(5, 0, 0), at(6, 0, 0), memberId);
        assertEquals(Collections.singletonList(3670), hundredths(day));
        assertTrue(day.get(0).isManualInput());

        // updateTemperature writes the changed flag back; reading the row again shows it.
        day.get(0).setUserSelected(true);
        manager.updateTemperature(day.get(0));
        assertTrue(manager.getTemperature(memberId, time).isUserSelected());
    }

    // ---- jobs 17 and 18: against the backend stand-in

    @Test
    public void uploadTemperatureSendsEachPendingReadingAndMarksItUploaded() throws Exception {
        // One raw and one calculated reading wait for upload; uploadPending returns after the
        // success event.
        signIn();
        measure(memberId, at(5, 6, 0), 3620, false);
        measure(memberId, at(5, 6, 30), 3610, true);

        uploadPending();

        assertTrue(manager.getNeedUploadData().isEmpty());
        List<JsonObject> stored = backend.readings(userId, memberId);
        // Both readings reach the backend in time order, and each keeps its value in the field
        // matching its calculate flag.
        assertEquals(Arrays.asList(at(5, 6, 0), at(5, 6, 30)), Arrays.asList(
                stored.get(0).get("timestamp").getAsInt(), stored.get(1).get("timestamp").getAsInt()));
        assertEquals(3620, stored.get(0).get("realResult").getAsInt());
        assertEquals(3610, stored.get(1).get("accurateResult").getAsInt());
    }

    @Test
    public void syncDataWithServerReplacesLocalReadingsWithTheReport() throws Exception {
        signIn();
        send(memberId, at(5, 6, 0), 3660);
        send(memberId + 1, at(5, 6, 0), 3690);
        // Marked uploaded here, but the stand-in never received it.
        TemperatureModel unknown = measure(memberId, at(5, 7, 0), 3700, false);
        unknown.setUpload(true);
        manager.updateTemperature(unknown);

        // A one-element array holds the callback's values, because the lambda can only capture
        // effectively final variables and runs on another thread.
        final Object[] answer = new Object[1];
        final CountDownLatch done = new CountDownLatch(1);
        manager.syncDataWithServer(context, (ok, body) -> {
            answer[0] = ok;
            done.countDown();
        });
        await(done);

        assertEquals(true, answer[0]);
        // After the sync, the local 37.00 reading is gone and only the backend's 36.60 remains,
        // carrying the backend's id as temperatureId; the other member's reading is stored locally
        // too.
        List<TemperatureModel> mine = manager.getTemperatures(memberId, new Date(at(5, 12, 0) * 1000L));
        assertEquals(Collections.singletonList(3660), hundredths(mine));
        assertEquals(backend.readings(userId, memberId).get(0).get("id").getAsInt(), mine.get(0).getTemperatureId());
        assertEquals(3690, manager.getTemperature(memberId + 1, at(5, 6, 0)).getRealResult());
    }

    @Test
    public void getHabitAsksTheStandInForTheCurrentMembersNextFiveDays() throws Exception {
        signIn();
        send(memberId, at(4, 7, 0), 3630);

        final Object[] answer = new Object[2];
        final CountDownLatch done = new CountDownLatch(1);
        manager.getHabit(context, (ok, habit) -> {
            answer[0] = ok;
            answer[1] = habit;
            done.countDown();
        });
        await(done);

        assertEquals(true, answer[0]);
        assertTrue(answer[1] instanceof TemperatureHabit);
        int tomorrow = TimeUtil.getTimestamp(TimeUtil.getDateBeginTimeInMillis(System.currentTimeMillis() + 86400000L));
        BackendStub.RecordedRequest asked = backend.lastRequest();
        // The request names the member set in signIn. The range starts at the beginning of
        // tomorrow and lasts 432000 seconds, which is 5 × 86400, five days.
        assertEquals("/v1/temperature/" + userId + "/" + memberId + "/habit/" + tomorrow + "/432000", asked.path);
        assertEquals(200, asked.status);
    }

    @Test
    public void changeFamilyIdMovesUploadedReadingsAndReportsTheRefusalOfUnsentOnes() throws Exception {
        signIn();
        measure(memberId, at(5, 6, 0), 3620, false);
        measure(memberId, at(5, 6, 30), 3630, false);
        // The same list, fetched before anything was uploaded, is passed to both changeFamilyId
        // calls.
        List<TemperatureModel> local = manager.getTemperatures(memberId, new Date(at(5, 12, 0) * 1000L));

        Response refused = call(cb -> manager.changeFamilyId(context, memberId + 1, local, cb));
        // While the readings are only local, the backend refuses the move with 400 and the
        // localised invalid-request text.
        assertEquals(400, refused.getCode());
        assertEquals(context.getString(R.string.code_invalid_request), refused.getMessage());

        uploadPending();
        // After the upload, the same call succeeds and both readings move from the first member to
        // the second.
        assertTrue(call(cb -> manager.changeFamilyId(context, memberId + 1, local, cb)).isSuccessful());
        assertTrue(backend.readings(userId, memberId).isEmpty());
        assertEquals(2, backend.readings(userId, memberId + 1).size());
    }

    // ---- helpers

    /** Registers an account on a fresh stand-in and keeps its session, as BelvatixSDK.createUser does. */
    private void signIn() throws Exception {
        // A new backend per test that needs it, with the stored session cleared first so
        // createUser is sent without an old one.
        backend = BackendStub.start();
        AuthorizationManager.getInstance(context).clear(context);
        User user = new User();
        user.setPhoneNo(13900000001L);
        user.setPassword(PasswordUtils.encryptPassword("secret"));
        CreateUserResult created = (CreateUserResult) answer(cb -> new UserRestServerImpl().createUser(context, user, cb));
        // The backend's ids replace the defaults; measure and send use them.
        userId = created.getUserId();
        memberId = created.getFamilyMemberId();
        // Storing the user id and password digest lets later requests be signed, and
        // setFamilyMemberId sets the member that getHabit asks about.
        AuthorizationManager.getInstance(context).setUserId(context, userId);
        AuthorizationManager.getInstance(context).setEncrypt(context, PasswordUtils.encryptPassword("secret"));
        BelvatixTemperature.setFamilyMemberId(memberId);
    }

    private TemperatureModel measure(int member, int timestamp, int hundredths, boolean calculated) {
        Temperature reading = new Temperature();
        reading.setMeasureTimestamp(timestamp);
        reading.setTemperatureInt(hundredths);
        reading.setCalculate(calculated);
        // Returns the stored model so callers can change flags on it and write it back with
        // updateTemperature.
        return manager.analyzeTemperatureFromDevice(userId, member, AppFlag.FEMOMETER, reading);
    }

    /** A reading sent straight to the stand-in, as the SDK does for each measurement (job 7). */
    private void send(int member, int timestamp, int hundredths) throws Exception {
        // Fully qualified because the backend model shares its simple name with the BLE
        // Temperature imported above; its zone matches the default set in setUp.
        cn.belvatix.be.model.Temperature reading = new cn.belvatix.be.model.Temperature();
        reading.setTimestamp(timestamp);
        reading.setRealResult((short) hundredths);
        reading.setTimeZone(cn.belvatix.be.model.TimeZone.ASIA_SHANGHAI.getValue());
        // Fails the test unless the backend accepts the reading.
        assertTrue(call(cb -> manager.uploadTemperatureDirect(context, member, reading, cb)).isSuccessful());
    }

    private void uploadPending() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // Registered before uploadTemperature starts so the success event cannot be missed. Only
        // success is waited for, so a failed upload ends in the 10-second timeout.
        LollypopEventBus.Listener listener = event -> {
            if (event.getEvent() == RefreshCode.UPLOAD_TEMPERATURE_SUC) {
                done.countDown();
            }
        };
        LollypopEventBus.register(listener);
        try {
            manager.uploadTemperature(context);
            await(done);
        } finally {
            // Removed even on timeout so the listener does not stay on the bus for later tests.
            LollypopEventBus.unregister(listener);
        }
    }

    /** Local time on the given day of March 2024, as a timestamp. */
    private static int at(int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // clear zeroes every field first, so seconds and milliseconds are 0 and the time is read
        // in the default zone set in setUp.
        calendar.clear();
        calendar.set(2024, Calendar.MARCH, day, hour, minute);
        return TimeUtil.getTimestamp(calendar.getTimeInMillis());
    }

    private static List<Integer> hundredths(List<TemperatureModel> models) {
        List<Integer> values = new ArrayList<>();
        for (TemperatureModel model : models) {
            // Math.round after scaling turns float error such as 3619.9999 into 3620.
            values.add(Math.round(model.getTemperature() * 100));
        }
        return values;
    }

    private interface Request {
        void start(ICallback callback);
    }

    /**
     * call keeps the Response (status and message), answer keeps the parsed body; both come from
     * one exchange.
     */
    private static Response call(Request request) throws Exception {
        return (Response) exchange(request)[1];
    }

    private static Object answer(Request request) throws Exception {
        return exchange(request)[0];
    }

    /** Body and Response of one REST call; Retrofit answers on OkHttp's thread while the main looper idles here. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object[] exchange(Request request) throws Exception {
        final Object[] result = new Object[2];
        final CountDownLatch done = new CountDownLatch(1);
        request.start(new ICallback<Object>() {
            @Override
            public void onResponse(Object body, Response response) {
                // Slot 0 is the body and slot 1 the Response. onFailure sets neither, so the
                // assertion below reports a failed call as "no HTTP answer".
                result[0] = body;
                result[1] = response;
                done.countDown();
            }

            @Override
            public void onFailure(Throwable throwable) {
                done.countDown();
            }
        });
        await(done);
        assertTrue("no HTTP answer", result[1] != null);
        return result;
    }

    /**
     * Waits in 10 ms steps and idles the main looper between them, giving up after 10 seconds.
     */
    private static void await(CountDownLatch done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.await(10, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("no answer", System.currentTimeMillis() < deadline);
        }
    }
}
