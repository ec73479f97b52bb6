/*
 * Drives the SDK singleton through one account and one thermometer session: start initialises it,
 * enables debug, registers this object and creates the user, while connect, showDevice and stop
 * then act on that same singleton. Each overridden callback does nothing but print to the given
 * stream, so the printed order follows the order in which the SDK calls back.
 */
package cn.belvatix.android.thermometer.example;

import android.content.Context;

import cn.belvatix.android.thermometer.ble.model.Temperature;
import cn.belvatix.android.thermometer.device.storage.DeviceInfo;
import cn.belvatix.android.thermometer.network.basic.Response;
import cn.belvatix.android.thermometer.sdk.BelvatixSDK;
import cn.belvatix.be.model.DeviceType;

import java.io.PrintStream;

/**
 * A host app's part, and no more: it starts the SDK, signs up, connects the thermometer,
 * shows the device, and at the end disconnects and signs out. Every callback is printed.
 */
public class Example implements BelvatixSDK.BelvatixCallback {

    private static final String APP_KEY = "example-app-key";

    private final BelvatixSDK sdk = BelvatixSDK.getInstance();
    private final PrintStream out;

    public Example(PrintStream out) {
        this.out = out;
    }

    public void start(Context context, long phoneNo, String password) {
        sdk.init(context);
        sdk.enableDebug();
        // Registering before createUser means any callback from that call already has a listener
        // in place.
        sdk.registerCallback(this);
        sdk.createUser(context, APP_KEY, phoneNo, password);
    }

    public void connect(DeviceType type) throws Exception {
        sdk.connect(type);
    }

    public void showDevice(Context context, DeviceType type) throws Exception {
        DeviceInfo info = sdk.getDeviceInfo(context);
        out.println("device: address " + info.getAddress() + ", battery " + info.getBattery()
                + "%, firmware " + info.getVersion() + ", unit " + (info.isCentigrade() ? "C" : "F"));
        // Only SMARTTHERMO gets a unit change; setUnit(true) is reported as Celsius, matching the
        // C printed when isCentigrade is true.
        if (type == DeviceType.SMARTTHERMO) {
            sdk.setUnit(true);
            out.println("unit set to C");
        }
    }

    public void stop(Context context) throws Exception {
        sdk.disconnect();
        sdk.signOut(context);
        // Prints true once isLogin reports false after signOut.
        out.println("signed out: " + !sdk.isLogin(context));
    }

    @Override
    public void createUser(Response result) {
        out.println("createUser: " + result.getCode() + " " + result.getMessage());
    }

    @Override
    public void login(Response result) {
        out.println("login: " + result.getCode() + " " + result.getMessage());
    }

    @Override
    public void connect(boolean success) {
        out.println("connect: " + success);
    }

    @Override
    public void disconnect() {
        out.println("disconnect");
    }

    @Override
    public void receiveTemperature(Temperature temperature) {
        // Dividing by 100.0 keeps the decimals: 3655 prints 36.55, whereas integer division by 100
        // would give 36.
        out.println("temperature: " + temperature.getTemperatureInt() / 100.0 + " C at "
                + temperature.getMeasureTimestamp());
    }
}
