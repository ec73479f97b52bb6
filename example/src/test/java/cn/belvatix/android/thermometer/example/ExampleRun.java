package cn.belvatix.android.thermometer.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import cn.belvatix.android.thermometer.Phone;
import cn.belvatix.android.thermometer.sdk.BelvatixSDK;
import cn.belvatix.android.thermometer.stubs.backend.BackendStub;
import cn.belvatix.android.thermometer.stubs.device.ThermometerStandIn;
import cn.belvatix.be.model.DeviceType;

import com.basic.thread.LollypopThreadPool;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Runs the example as a phone would, under Robolectric, with the backend and device stand-ins:
 * mvn -B -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false \
 *     -Dexample="PHONE PASSWORD BASAL_THERMOMETER|SMARTTHERMO READING..."
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // Fields are phone, password and device type, then any readings; the default sends 36.55
        // and 36.70.
        String[] args = System.getProperty("example", "13800000000 secret BASAL_THERMOMETER 36.55 36.70").trim().split("\\s+");
        long phoneNo = Long.parseLong(args[0]);
        // valueOf throws IllegalArgumentException for any name that is not one of the enum
        // constants.
        DeviceType type = DeviceType.valueOf(args[2]);

        Application context = Phone.ready();
        BackendStub backend = BackendStub.start();
        ThermometerStandIn device = new ThermometerStandIn(context,
                type == DeviceType.SMARTTHERMO ? ThermometerStandIn.EAR : ThermometerStandIn.BASAL,
                "C4:7C:8D:00:00:01", "V2.1.7", "HW-3", "SN0042", 83, now());

        Example example = new Example(System.out);
        example.start(context, phoneNo, args[1]);
        // Polls for login at most 1000 times at 10 ms each, about 10 s of looper time, and then
        // connects whether or not login has succeeded.
        for (int i = 0; i < 1000 && !BelvatixSDK.getInstance().isLogin(context); i++) {
            idle(Duration.ofMillis(10));
        }
        example.connect(type);
        // get creates and starts the BLE_SCAN thread if it does not exist yet; idling its looper
        // runs the scan work queued by connect before the device advertises.
        shadowOf(LollypopThreadPool.getInstance().get("BLE_SCAN").getLooper()).idle();
        device.advertise();
        idle(Duration.ofSeconds(11));
        example.showDevice(context, type);
        for (int i = 3; i < args.length; i++) {
            // Timestamps step back one minute per remaining reading: with the default five
            // arguments, i=3 gives now-120 and i=4 gives now-60.
            device.sendTemperature(Double.parseDouble(args[i]), false, now() - 60 * (args.length - i));
            idle(Duration.ofSeconds(1));
        }
        idle(Duration.ofSeconds(1));
        BackendStub.StoredUser user = backend.userByPhone(phoneNo);
        System.out.println("backend stored device: " + backend.device(device.getAddress()));
        for (JsonObject reading : backend.readings(user.id, user.selfMemberId)) {
            System.out.println("backend stored for user " + user.id + ", member " + user.selfMemberId + ": " + reading);
        }
        example.stop(context);
        backend.stop();
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** Runs what the main looper has due within the time, giving HTTP answers time to arrive. */
    private static void idle(Duration duration) throws InterruptedException {
        // A real sleep capped at 200 ms gives network threads time to answer, while idleFor still
        // advances the clock by the full span, e.g. 11 s.
        Thread.sleep(Math.min(duration.toMillis(), 200));
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
