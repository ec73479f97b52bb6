/*
 * Declares the device network operations: firmware lookup and download, uploads of device, debug
 * and mobile-device info, and pair, connect, unpair and upgrade requests keyed by a device
 * identifier. Each takes a Context, delivers its result asynchronously through a callback and
 * returns an ICall handle. DeviceRestServerImpl returns null for getFirmware and whenever call
 * generation fails, so callers should check the handle before using it.
 */
package cn.belvatix.android.thermometer.device.network;

import android.content.Context;

import cn.belvatix.android.thermometer.network.basic.ICall;
import cn.belvatix.android.thermometer.network.basic.ICallback;
import cn.belvatix.be.model.DeviceDebugInfo;
import cn.belvatix.be.model.DeviceInfo;
import cn.belvatix.be.model.FirmwareInfo;
import cn.belvatix.be.model.MobileDeviceInfo;
import cn.belvatix.be.model.device.ConnectDeviceInfo;
import cn.belvatix.be.model.device.PairDeviceInfo;
import cn.belvatix.be.model.device.UnpairDeviceInfo;
import cn.belvatix.be.model.device.UpgradeDeviceInfo;

import com.basic.util.Callback;

public interface IDeviceRestServer {
    /**
     * The language and firmware type are passed through as plain ints. grayCompatible becomes the
     * gray_compatible query flag in DeviceR2API.
     */
    ICall getFirmwareInfo(Context context,
                          int deviceType,
                          int firmwareType,
                          int language,
                          boolean grayCompatible,
                          ICallback<FirmwareInfo> callback);

    ICall uploadDeviceInfo(Context context,
                           DeviceInfo deviceInfo,
                           ICallback<Void> callback);

    ICall uploadDeviceDebugInfo(Context context,
                                       String address,
                                       DeviceDebugInfo deviceDebugInfo,
                                       ICallback<Void> callback);


    /**
     * Unlike the others, this takes a plain Callback, which receives a success flag and either an
     * InputStream of the firmware bytes or null on failure.
     */
    ICall getFirmware(Context context,
                      String url,
                      Callback callback);

    ICall uploadMobileDeviceInfo(Context context,
                                 MobileDeviceInfo mobileDeviceInfo,
                                 ICallback<Void> callback);

    /**
     * The address identifies the device and fills the device_id path segment in DeviceR2API.
     */
    ICall pair(Context context,
                String address,
                PairDeviceInfo pairDeviceInfo,
                ICallback<Void> callback);

    ICall connect(Context context,
                          String address,
                          ConnectDeviceInfo connectDeviceInfo,
                          ICallback<Void> callback);

    ICall unpair(Context context,
                           String address,
                           UnpairDeviceInfo unpairDeviceInfo,
                           ICallback<Void> callback);

    ICall upgrade(Context context,
                                    String address,
                                    UpgradeDeviceInfo upgradeDeviceInfo,
                                    ICallback<Void> callback);

}
