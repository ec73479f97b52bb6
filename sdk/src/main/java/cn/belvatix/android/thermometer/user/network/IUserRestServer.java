/*
 * Declares the user account calls made to the REST backend: login, tokens, registration checks,
 * SMS and email verification, passwords, profile, family members, avatars, app package info,
 * statistics and user flags. Each method takes a Context, returns an ICall for the request and
 * reports the typed result through the ICallback. Void is used where only success matters. Many
 * UserR2API routes put a user id in the path that these signatures lack.
 */
package cn.belvatix.android.thermometer.user.network;

import android.content.Context;

import cn.belvatix.android.thermometer.network.basic.ICall;
import cn.belvatix.android.thermometer.network.basic.ICallback;
import cn.belvatix.be.model.AppPackageInfo;
import cn.belvatix.be.model.AvatarDownloadAddress;
import cn.belvatix.be.model.AvatarUploadInfo;
import cn.belvatix.be.model.CreateUserResult;
import cn.belvatix.be.model.EmailSendRequest;
import cn.belvatix.be.model.EmailVerifyRequest;
import cn.belvatix.be.model.FamilyMember;
import cn.belvatix.be.model.LogType;
import cn.belvatix.be.model.LoginRequest;
import cn.belvatix.be.model.ResetPasswordRequest;
import cn.belvatix.be.model.ServiceAccessToken;
import cn.belvatix.be.model.SmsVerifyInfo;
import cn.belvatix.be.model.StatisticsInfo;
import cn.belvatix.be.model.UpdatePasswordRequest;
import cn.belvatix.be.model.User;
import cn.belvatix.be.model.UserLogUploadInfo;

import java.util.List;

public interface IUserRestServer {

    /**
     * login and thirdPartyLogin both map to the same POST login route, so only the LoginRequest
     * contents tell them apart.
     */
    ICall login(Context context, LoginRequest request, ICallback<User> cb);

    ICall thirdPartyLogin(Context context, LoginRequest request, ICallback<User> cb);

    ICall getServiceAccessToken(Context context, String appId, String accessToken, String provider, String openId, ICallback<ServiceAccessToken> cb);

    ICall getUser(Context context, ICallback<User> cb);

    /**
     * Takes a LogType while the route's type query is a String, so the implementation converts it.
     */
    ICall getUploadLogToken(Context context, int userId, LogType type, ICallback<UserLogUploadInfo> cb);

    /**
     * Sent as HEAD, so the answer lies in the response status alone and Void carries no body.
     */
    ICall checkUserExist(Context context, long phoneNo, String weixinId, String weiboId, String qqId, String email, ICallback<Void> cb);

    ICall sendSmsVerifyCode(Context context, long phoneId, ICallback<Void> cb);

    ICall checkSmsVerifyCode(Context context, long phoneId, SmsVerifyInfo smsVerifyInfo, ICallback<Void> cb);

    ICall sendValidateEmail(Context context, EmailVerifyRequest request, ICallback<Void> cb);

    ICall checkValidateEmail(Context context, String email, ICallback<Void> cb);

    ICall resetPassword(Context context, ResetPasswordRequest request, ICallback<Void> cb);

    ICall resetPasswordZh(Context context, User user, ICallback<Void> cb);

    ICall changePassword(Context context, UpdatePasswordRequest request, ICallback<Void> cb);

    ICall createUser(Context context, User user, ICallback<CreateUserResult> cb);

    ICall updateUser(Context context, User user, ICallback<Void> cb);

    /**
     * Takes the third-party ids as strings, while the route takes one boolean per provider: qq,
     * weibo and weixin.
     */
    ICall deleteUser(Context context, String qqId, String weiboId, String weixinId, ICallback<Void> cb);

    ICall updateFamilyMember(Context context, int familyMemberId, FamilyMember familyMember, ICallback<Void> cb);

    ICall addFamilyMember(Context context, FamilyMember familyMember, ICallback<Void> cb);

    ICall getFamilyMemberList(Context context, ICallback<List<FamilyMember>> cb);

    ICall getAvatarUploadInfo(Context context, ICallback<AvatarUploadInfo> cb);

    ICall getAvatarAddress(Context context, ICallback<AvatarDownloadAddress> cb);

    ICall requestSendEmail(Context context, EmailSendRequest emailSendRequest, ICallback<Void> cb);

    /**
     * type becomes a path segment, while packageType and language are sent as query parameters.
     */
    ICall getAppPackageInfo(Context context, int type, int packageType, int language, ICallback<AppPackageInfo> cb);

    /**
     * Takes no user id, while the endpoint needs one, so the implementation must supply it.
     */
    ICall uploadStatistics(Context context, int familyMemberId, List<StatisticsInfo> statisticsInfoList, ICallback<Void> cb);

    /**
     * The flag value goes into the URL path beside the user id.
     */
    ICall putUserFlag(Context context, int flag, ICallback<Void> cb);
}
