/*
 * Implements IDeviceRestServer by turning each request into a call on DeviceR2API. Most methods
 * ask the inherited generator for a call against RestServerAPI.HOST, naming the DeviceR2API method
 * as a string with its arguments in order. They then enqueue it with the caller's callback and
 * return the handle. Any Throwable from building or enqueuing is logged and swallowed, so the
 * returned handle may be null. The firmware download instead builds its own Retrofit client and
 * reports through a plain Callback carrying an InputStream.
 */
package cn.belvatix.android.thermometer.device.network;

import android.content.Context;

import cn.belvatix.android.thermometer.network.RestServerAPI;
import cn.belvatix.android.thermometer.network.basic.ICall;
import cn.belvatix.android.thermometer.network.basic.ICallback;
import cn.belvatix.android.thermometer.network.retrofit2.BaseRestServer;
import cn.belvatix.be.model.DeviceDebugInfo;
import cn.belvatix.be.model.DeviceInfo;
import cn.belvatix.be.model.FirmwareInfo;
import cn.belvatix.be.model.MobileDeviceInfo;
import cn.belvatix.be.model.device.ConnectDeviceInfo;
import cn.belvatix.be.model.device.PairDeviceInfo;
import cn.belvatix.be.model.device.UnpairDeviceInfo;
import cn.belvatix.be.model.device.UpgradeDeviceInfo;

import com.basic.util.Callback;
import com.orhanobut.logger.Logger;

import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class DeviceRestServerImpl extends BaseRestServer implements IDeviceRestServer {

    /**
     * The name string and the array order (deviceType, firmwareType, language, grayCompatible)
     * mirror DeviceR2API.getFirmwareInfo, so keep both in step when either side changes.
     */
    @Override
    public ICall getFirmwareInfo(Context context,
                                 int deviceType,
                                 int firmwareType,
                                 int language,
                                 boolean grayCompatible,
                                 ICallback<FirmwareInfo> callback) {
        // Starting at null means that if generateCall throws, the method returns null and the
        // callback is never enqueued.
        ICall<FirmwareInfo> bmCall = null;
        try {
            bmCall = generator.generateCall(context,
                    DeviceR2API.class,
                    RestServerAPI.HOST,
                    "getFirmwareInfo",
                    new Object[]{deviceType, firmwareType, language, grayCompatible});
            bmCall.enqueue(callback);
        } catch (Throwable throwable) {
            Logger.e(throwable, "getFirmwareInfo error");
        }
        return bmCall;
    }

    @Override
    public ICall uploadDeviceInfo(Context context, DeviceInfo deviceInfo, ICallback<Void> callback) {
        ICall<Void> bmCall = null;
        try {
            bmCall = generator.generateCall(context,
                    DeviceR2API.class,
                    RestServerAPI.HOST,
                    "uploadDeviceInfo",
                    new Object[]{deviceInfo});
            bmCall.enqueue(callback);
        } catch (Throwable throwable) {
            Logger.e(throwable, "uploadDeviceInfo error");
        }
        return bmCall;
    }

    @Override
    public ICall uploadDeviceDebugInfo(Context context, String address, DeviceDebugInfo deviceDebugInfo, ICallback<Void> callback) {
        ICall<Void> bmCall = null;
        try {
            bmCall = generator.generateCall(context,
                    DeviceR2API.class,
                    RestServerAPI.HOST,
                    "uploadDeviceDebugInfo",
                    new Object[]{address, deviceDebugInfo});
            bmCall.enqueue(callback);
        } catch (Throwable throwable) {
            Logger.e(throwable, "uploadDeviceDebugInfo error");
        }
        return bmCall;
    }

    /**
     * Builds a fresh OkHttp client and Retrofit instance for each download instead of using
     * generator. It returns null rather than a handle, so the outcome arrives only through
     * callback.
     */
    @Override
    public ICall getFirmware(Context context, String url, Callback callback) {
        Retrofit retrofit = new Retrofit
                .Builder()
                .client(new OkHttpClient.Builder().build())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(RestServerAPI.HOST + "/")
                .build();
        DeviceR2API deviceR2API = retrofit.create(DeviceR2API.class);
        Call<ResponseBody> call = deviceR2API.getFirmware(url);
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only successful (2xx) responses hand over the body's byte stream with true. The
                // receiver owns that stream and is responsible for closing it, since nothing here
                // does.
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    InputStream inputStream = body.byteStream();
                    callback.doCallback(true, inputStream);
                } else {
                    callback.doCallback(false, null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network errors and cancellation end the same way as HTTP errors: false with a
                // null stream.
                callback.doCallback(false, null);
            }
        });
        return null;
    }

    @Override
    public ICall uploadMobileDeviceInfo(Context context, MobileDeviceInfo mobileDeviceInfo, ICallback<Void> callback) {
        ICall<Void> bmCall = null;
        try {
            bmCall = generator.generateCall(context,
                    DeviceR2API.class,
                    RestServerAPI.HOST,
                    "uploadMobileDeviceInfo",
                    new Object[]{mobileDeviceInfo});
            bmCall.enqueue(callback);
        } catch (Throwable throwable) {
            Logger.e(throwable, "uploadMobileDeviceInfo error");
        }
        return bmCall;
    }

    @Override
    public ICall pair(Context context, String address, PairDeviceInfo pairDeviceInfo, ICallback<Void> callback) {
        ICall<Void> bmCall = null;
        try {
            bmCall = generator.generateCall(context,
                    DeviceR2API.class,
                    RestServerAPI.HOST,
                    "pair",
                    new Object[]{address, pairDeviceInfo});
            bmCall.enqueue(callback);
        } catch (Throwable throwable) {
            Logger.e(throwable, "pair error");
        }
        return bmCall;
    }

    @Override
    public ICall connect(Context context, String address, ConnectDeviceInfo connectDeviceInfo, ICallback<Void> callback) {
        ICall<Void> bmCall = null;
        try {
            bmCall = generator.generateCall(context,
                    DeviceR2API.class,
                    RestServerAPI.HOST,
                    "connect",
                    new Object[]{address, connectDeviceInfo});
            bmCall.enqueue(callback);
        } catch (Throwable throwable) {
            Logger.e(throwable, "connect error");
        }
        return bmCall;
    }

    @Override
    public ICall unpair(Context context, String address, UnpairDeviceInfo unpairDeviceInfo, ICallback<Void> callback) {
        ICall<Void> bmCall = null;
        try {
            bmCall = generator.generateCall(context,
                    DeviceR2API.class,
                    RestServerAPI.HOST,
                    "unpair",
                    new Object[]{address, unpairDeviceInfo});
            bmCall.enqueue(callback);
        } catch (Throwable throwable) {
            Logger.e(throwable, "unpair error");
        }
        return bmCall;
    }

    @Override
    public ICall upgrade(Context context, String address, UpgradeDeviceInfo upgradeDeviceInfo, ICallback<Void> callback) {
        ICall<Void> bmCall = null;
        try {
            bmCall = generator.generateCall(context,
                    DeviceR2API.class,
                    RestServerAPI.HOST,
                    "upgrade",
                    new Object[]{address, upgradeDeviceInfo});
            bmCall.enqueue(callback);
        } catch (Throwable throwable) {
            Logger.e(throwable, "upgrade error");
        }
        return bmCall;
    }
}
