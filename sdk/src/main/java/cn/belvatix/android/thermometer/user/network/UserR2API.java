/*
 * Retrofit route table behind the user REST calls. Each method pairs an HTTP verb and a relative
 * path with its path, query and body parameters, and Retrofit turns it into a Call whose body is
 * parsed into a be.model type. Paths are resolved against the base URL of the Retrofit instance
 * that creates the interface. Because the interface is package-private, only code in this network
 * package can build calls from it.
 */
package cn.belvatix.android.thermometer.user.network;

import cn.belvatix.be.model.AppPackageInfo;
import cn.belvatix.be.model.AvatarDownloadAddress;
import cn.belvatix.be.model.AvatarUploadInfo;
import cn.belvatix.be.model.CreateUserResult;
import cn.belvatix.be.model.EmailSendRequest;
import cn.belvatix.be.model.EmailVerifyRequest;
import cn.belvatix.be.model.FamilyMember;
import cn.belvatix.be.model.LoginRequest;
import cn.belvatix.be.model.ResetPasswordRequest;
import cn.belvatix.be.model.ServiceAccessToken;
import cn.belvatix.be.model.SmsVerifyInfo;
import cn.belvatix.be.model.StatisticsInfo;
import cn.belvatix.be.model.UpdatePasswordRequest;
import cn.belvatix.be.model.User;
import cn.belvatix.be.model.UserLogUploadInfo;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HEAD;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

interface UserR2API {

    /**
     * Both login routes hit the same POST login endpoint with the same body type, so the server
     * tells them apart by the request contents.
     */
    @POST("login")
    Call<User> login(@Body LoginRequest request);

    @POST("login")
    Call<User> thirdPartyLogin(@Body LoginRequest request);

    @GET("oauth2/service_access_token")
    Call<ServiceAccessToken> getServiceAccessToken(@Query("app_id") String appId,
                                                   @Query("access_token") String accessToken,
                                                   @Query("provider") String provider,
                                                   @Query("open_id") String openId);

    @GET("user/{id}")
    Call<User> getUser(@Path("id") int userId);

    @GET("user/{id}/log")
    Call<UserLogUploadInfo> getUploadLogToken(@Path("id") int userId, @Query("type") String type);

    /**
     * HEAD returns no body, so existence is read from the status. Retrofit drops a String query
     * left null, so a caller can send only the identifier it has, while phone_no is a primitive
     * long and is always sent.
     */
    @HEAD("user/0")
    Call<Void> checkUserExist(@Query("phone_no") long phoneNo,
                              @Query("weixin_id") String weixinId,
                              @Query("weibo_id") String weiboId,
                              @Query("qq_id") String qqId,
                              @Query("email") String email);

    /**
     * Sending a code uses GET and checking it uses PUT, both on the same phone_id path.
     */
    @GET("sms_verify_code/{phone_id}")
    Call<Void> sendSmsVerifyCode(@Path("phone_id") long phoneId);

    @PUT("sms_verify_code/{phone_id}")
    Call<Void> checkSmsVerifyCode(@Path("phone_id") long phoneId, @Body SmsVerifyInfo request);

    @PUT("email")
    Call<Void> sendValidateEmail(@Body EmailVerifyRequest request);

    @GET("email")
    Call<Void> checkValidateEmail(@Query("email") String email);

    @PUT("password")
    Call<Void> resetPassword(@Body ResetPasswordRequest request);

    /**
     * The phone number travels as a query on user/0, while the new data goes in the User body.
     */
    @PUT("user/0")
    Call<Void> resetPasswordZh(@Query("phone_no") long number, @Body User user);

    @POST("user")
    Call<CreateUserResult> createUser(@Body User request);

    @PUT("user/{id}")
    Call<Void> updateUser(@Path("id") int userId, @Body User request);

    @PUT("user/{id}/password")
    Call<Void> changePassword(@Path("id") int userId, @Body UpdatePasswordRequest request);

    /**
     * All three booleans are always sent as true or false, since primitive query values cannot be
     * null.
     */
    @DELETE("user/{id}")
    Call<Void> deleteUser(@Path("id") int userId, @Query("qq") boolean qq, @Query("weibo") boolean weibo, @Query("weixin") boolean weixin);

    @PUT("family_member/{id}")
    Call<Void> updateFamilyMember(@Path("id") int familyMemberId, @Body FamilyMember request);

    /**
     * This path starts with the user id and has no user prefix. In contrast, family_member/{id}
     * for updates takes the member id, and family_member/list/{id} takes the user id.
     */
    @POST("{id}/family_member")
    Call<Void> addFamilyMember(@Path("id") int userId, @Body FamilyMember request);

    @GET("family_member/list/{id}")
    Call<List<FamilyMember>> getFamilyMemberList(@Path("id") int userId);

    /**
     * Same pattern without the user prefix, while the download address lives under
     * user/{id}/avatar.
     */
    @GET("{id}/avatar_upload_info")
    Call<AvatarUploadInfo> getAvatarUploadInfo(@Path("id") int userId);

    @GET("user/{id}/avatar")
    Call<AvatarDownloadAddress>getAvatarAddress(@Path("id") int userId);

    @PUT("user/{id}/email")
    Call<Void> requestSendEmail(@Path("id") int userId, @Body EmailSendRequest emailSendRequest);

    /**
     * With type 1, packageType 2 and language 0, the request goes to
     * app_package/1?package_type=2&language=0.
     */
    @GET("app_package/{type}")
    Call<AppPackageInfo> getAppPackageInfo(@Path("type") int type,
                                            @Query("package_type") int packageType,
                                            @Query("language") int language);

    /**
     * Statistics are filed under both the user and the family member, each in its own path
     * segment, with the list as the request body.
     */
    @PUT("statistics/{user_id}/{family_member_id}")
    Call<Void> uploadStatistics(@Path("user_id") int userId,
                                @Path("family_member_id") int familyMemberId,
                                @Body List<StatisticsInfo> statisticsInfoList);

    /**
     * Both ids are path segments: user 7 with flag 3 gives user/7/flag/3.
     */
    @PUT("user/{user_id}/flag/{flag}")
    Call<Void> putUserFlag(@Path("user_id") int userId, @Path("flag") int flag);
}
