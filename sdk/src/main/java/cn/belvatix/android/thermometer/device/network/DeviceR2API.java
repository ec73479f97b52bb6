/*
 * Retrofit endpoint declarations for device and firmware requests. DeviceRestServerImpl names
 * these methods as strings and supplies their arguments in declaration order, and it builds its
 * own Retrofit instance from this interface for the firmware download.
 */
package cn.belvatix.android.thermometer.device.network;

import cn.belvatix.be.model.DeviceDebugInfo;
import cn.belvatix.be.model.DeviceInfo;
import cn.belvatix.be.model.FirmwareInfo;
import cn.belvatix.be.model.MobileDeviceInfo;
import cn.belvatix.be.model.device.ConnectDeviceInfo;
import cn.belvatix.be.model.device.PairDeviceInfo;
import cn.belvatix.be.model.device.UnpairDeviceInfo;
import cn.belvatix.be.model.device.UpgradeDeviceInfo;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

interface DeviceR2API {
    /**
     * The device type fills the path segment, and the other three values go out as query
     * parameters, e.g. firmware/3?firmware_type=1&language=0&gray_compatible=true.
     */
    @GET("firmware/{device_type}")
    Call<FirmwareInfo> getFirmwareInfo(@Path("device_type") int deviceType,
                                      @Query("firmware_type") int firmwareType,
                                      @Query("language") int language,
                                      @Query("gray_compatible") boolean grayCompatible);

    @PUT("device")
    Call<Void> uploadDeviceInfo(@Body DeviceInfo deviceInfo);

    @PUT("device/{address}/debug")
    Call<Void> uploadDeviceDebugInfo(@Path("address") String address,
                                       @Body DeviceDebugInfo deviceDebugInfo);

    @GET
    Call<ResponseBody> getFirmware(@Url String url);

    @PUT("mobile_device")
    Call<Void> uploadMobileDeviceInfo(@Body MobileDeviceInfo mobileDeviceInfo);

    /**
     * The {device_id} segment is filled from the value the implementation calls address.
     * Call<Void> discards any response body.
     */
    @PUT("device/{device_id}/pair")
    Call<Void> pair(@Path("device_id") String deviceId, @Body PairDeviceInfo pairDeviceInfo);

    @PUT("device/{device_id}/connect")
    Call<Void> connect(@Path("device_id") String deviceId, @Body ConnectDeviceInfo connectDeviceInfo);

    @PUT("device/{device_id}/unpair")
    Call<Void> unpair(@Path("device_id") String deviceId, @Body UnpairDeviceInfo unpairDeviceInfo);

    @PUT("device/{device_id}/upgrade")
    Call<Void> upgrade(@Path("device_id") String deviceId, @Body UpgradeDeviceInfo upgradeDeviceInfo);

}
