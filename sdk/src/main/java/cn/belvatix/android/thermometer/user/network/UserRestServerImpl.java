/*
 * Wraps the user-account REST endpoints: login, service tokens, SMS and email verification,
 * password changes, profile and family-member management, avatars, app package info, statistics
 * and user flags. Each method follows one pattern. It asks the inherited generator for a call
 * bound to UserR2API at RestServerAPI.HOST, selected by an endpoint-name string and arguments. It
 * then enqueues that call with the caller's callback and returns it. Methods that act on the
 * signed-in user read the user id from AuthorizationManager at call time. No method throws: any
 * Throwable while building or enqueueing is logged, and the method returns null if the call could
 * not be built.
 */
package cn.belvatix.android.thermometer.user.network;

import android.content.Context;
import android.text.TextUtils;

import cn.belvatix.android.thermometer.network.basic.AuthorizationManager;
import cn.belvatix.android.thermometer.network.basic.ICall;
import cn.belvatix.android.thermometer.network.basic.ICallback;
import cn.belvatix.android.thermometer.network.retrofit2.BaseRestServer;
import cn.belvatix.android.thermometer.network.RestServerAPI;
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

import com.orhanobut.logger.Logger;

import java.util.List;

/**
 * Declares no fields of its own; every method is a thin wrapper with the same build, enqueue and
 * return shape. A new endpoint added in the same shape keeps failures logged instead of thrown to
 * the caller.
 */
public class UserRestServerImpl extends BaseRestServer implements IUserRestServer {

    @Override
    public ICall login(Context context, LoginRequest loginRequest, ICallback<User> callback) {
        // Starts as null, so if generateCall throws the caller gets null back; callers must
        // null-check the returned call before using it.
        ICall<User> bmCall = null;
        try {
            // The name string "login" and the argument order are handed to the generator as they
            // stand and must match what it expects for UserR2API. The compiler cannot check a
            // string name or the varargs order, so a mismatch only shows up at run time.
            bmCall = generator.generateCall(context, UserR2API.class, RestServerAPI.HOST, "login", loginRequest);
            // Reached only when generateCall succeeded, so a build failure means the callback is
            // never enqueued.
            bmCall.enqueue(callback);
        } catch (Throwable throwable) {
            // Catches Throwable, not just Exception, so even Errors raised while building or
            // enqueueing are swallowed here. Nothing in this catch invokes the callback, so a
            // caller waiting on it is not told about the failure.
            Logger.e(throwable, "login error");
        }
        return bmCall;
    }

    @Override
    public ICall thirdPartyLogin(Context context, LoginRequest loginRequest, ICallback<User> callback) {
        ICall<User> bmCall = null;
        try {
            // Takes the same LoginRequest type as login but goes to a different endpoint name, so
            // the request body alone does not pick the login flow.
            bmCall = generator.generateCall(context, UserR2API.class, RestServerAPI.HOST, "thirdPartyLogin", loginRequest);
            bmCall.enqueue(callback);
        } catch (Throwable throwable) {
            Logger.e(throwable, "third party login error");
        }
        return bmCall;
    }

    @Override
    public ICall getServiceAccessToken(Context context, String appId, String accessToken, String provider, String openId, ICallback<ServiceAccessToken> callback) {
        ICall<ServiceAccessToken> bmCall = null;
        try {
            // The four strings are passed positionally. Swapping, say, accessToken and openId
            // still compiles but sends each value in the other's place.
            bmCall = generator.generateCall(context, UserR2API.class, RestServerAPI.HOST, "getServiceAccessToken", appId, accessToken, provider, openId);
            bmCall.enqueue(callback);
        } catch (Throwable throwable) {
            Logger.e(throwable, "getServiceAccessToken error");
        }
        return bmCall;
    }

    @Override
    public ICall getUser(Context context, ICallback<User> callback) {
        ICall<User> bmCall = null;
        try {
            // The user id is read from AuthorizationManager on every call, not cached here, so a
            // change of signed-in user takes effect on the next request.
            bmCall = generator.generateCall(context, UserR2API.class, RestServerAPI.HOST, "getUser", AuthorizationManager.getInstance(context).getUserId());
            bmCall.enqueue(callback);
        } catch (Throwable throwable) {
            Logger.e(throwable, "getUser error");
        }
        return bmCall;
    }

    @Override
    public ICall getUploadLogToken(Context context, int userId, LogType logType, ICallback<UserLogUploadInfo> callback) {
        ICall<UserLogUploadInfo> bmCall = null;
        try {
            bmCall = generator.generateCall(context, UserR2API.class, RestServerAPI.HOST, "getUploadLogToken",
                    userId,
                    logType.getType());
            bmCall.enqueue(callback);
        } catch (Throwable throwable) {
            Logger.e(throwable, "getUploadLogToken error");
        }
        return bmCall;
    }

    @Override
    public ICall checkUserExist(Context context, long phoneNo, String weixinId, String weiboId, String qqId, String email, ICallback<Void> callback) {
        ICall<Void> bmCall = null;
        try {
            // phoneNo is a primitive long, so a value is always sent. The four string identifiers
            // may be null and are passed through unchanged.
            bmCall = generator.generateCall(context, UserR2API.class, RestServerAPI.HOST, "checkUserExist", phoneNo, weixinId, weiboId, qqId, email);
            bmCall.enqueue(callback);
        } catch (Throwable throwable) {
            Logger.e(throwable, "checkUserExist error");
        }
        return bmCall;
    }

    @Override
    public ICall sendSmsVerifyCode(Context context, long phoneNo, ICallback<Void> callback) {
        ICall<Void> bmCall = null;
        try {
            bmCall = generator.generateCall(context, UserR2API.class, RestServerAPI.HOST, "sendSmsVerifyCode", phoneNo);
            bmCall.enqueue(callback);
        } catch (Throwable throwable) {
            Logger.e(throwable, "sendSmsVerifyCode error");
        }
        return bmCall;
    }

    @Override
    public ICall checkSmsVerifyCode(Context context, long phoneNo, SmsVerifyInfo smsVerifyInfo, ICallback<Void> callback) {
        ICall<Void> bmCall = null;
        try {
            bmCall = generator.generateCall(context, UserR2API.class, RestServerAPI.HOST, "checkSmsVerifyCode", phoneNo, smsVerifyInfo);
            bmCall.enqueue(callback);
        } catch (Throwable throwable) {
            Logger.e(throwable, "checkSmsVerifyCode error");
        }
        return bmCall;
    }

    @Override
    public ICall sendValidateEmail(Context context, EmailVerifyRequest emailVerifyRequest, ICallback<Void> callback) {
        ICall<Void> bmCall = null;
        try {
            bmCall = generator.generateCall(context, UserR2API.class, RestServerAPI.HOST, "sendValidateEmail", emailVerifyRequest);
            bmCall.enqueue(callback);
        } catch (Throwable throwable) {
            Logger.e(throwable, "sendValidateEmail error");
        }
        return bmCall;
    }

    @Override
    public ICall checkValidateEmail(Context context, String email, ICallback<Void> callback) {
        ICall<Void> bmCall = null;
        try {
            bmCall = generator.generateCall(context, UserR2API.class, RestServerAPI.HOST, "checkValidateEmail", email);
            bmCall.enqueue(callback);
        } catch (Throwable throwable) {
            Logger.e(throwable, "checkValidateEmail error");
        }
        return bmCall;
    }

    @Override
    public ICall resetPassword(Context context, ResetPasswordRequest resetPasswordRequest, ICallback<Void> callback) {
        ICall<Void> bmCall = null;
        try {
            bmCall = generator.generateCall(context, UserR2API.class, RestServerAPI.HOST, "resetPassword", resetPasswordRequest);
            bmCall.enqueue(callback);
        } catch (Throwable throwable) {
            Logger.e(throwable, "resetPassword error");
        }
        return bmCall;
    }

    @Override
    public ICall resetPasswordZh(Context context, User user, ICallback<Void> callback) {
        ICall<Void> bmCall = null;
        try {
            // user is dereferenced for its phone number, so a null user lands in the catch and the
            // method returns null. The phone number is sent as its own argument, ahead of the full
            // user object.
            bmCall = generator.generateCall(context, UserR2API.class, RestServerAPI.HOST, "resetPasswordZh", user.getPhoneNo(), user);
            bmCall.enqueue(callback);
        } catch (Throwable throwable) {
            Logger.e(throwable, "resetPasswordZh error");
        }
        return bmCall;
    }

    @Override
    public ICall changePassword(Context context, UpdatePasswordRequest updatePasswordRequest, ICallback<Void> callback) {
        ICall<Void> bmCall = null;
        try {
            // The id comes from AuthorizationManager, so this always targets the signed-in user
            // rather than an id carried in the request.
            bmCall = generator.generateCall(context, UserR2API.class, RestServerAPI.HOST, "changePassword", AuthorizationManager.getInstance(context).getUserId(), updatePasswordRequest);
            bmCall.enqueue(callback);
        } catch (Throwable throwable) {
            Logger.e(throwable, "changePassword error");
        }
        return bmCall;
    }

    @Override
    public ICall createUser(Context context, User user, ICallback<CreateUserResult> callback) {
        ICall<CreateUserResult> bmCall = null;
        try {
            bmCall = generator.generateCall(context, UserR2API.class, RestServerAPI.HOST, "createUser", user);
            bmCall.enqueue(callback);
        } catch (Throwable throwable) {
            Logger.e(throwable, "createUser error");
        }
        return bmCall;
    }

    @Override
    public ICall updateUser(Context context, User user, ICallback<Void> callback) {
        ICall<Void> bmCall = null;
        try {
            // As with changePassword, the target id is the stored signed-in user id, not any id
            // the User object may hold.
            bmCall = generator.generateCall(context, UserR2API.class, RestServerAPI.HOST, "updateUser", AuthorizationManager.getInstance(context).getUserId(), user);
            bmCall.enqueue(callback);
        } catch (Throwable throwable) {
            Logger.e(throwable, "updateUser error");
        }
        return bmCall;
    }

    @Override
    public ICall deleteUser(Context context, String qqOpenId, String weboOpenId, String weixinOpenId, ICallback<Void> callback) {
        ICall<Void> bmCall = null;
        try {
            // Only whether each third-party open id is present is sent, never the id itself.
            // TextUtils.isEmpty treats null and "" alike. For example, qqOpenId "abc", weboOpenId
            // null and weixinOpenId "" become true, false, false.
            bmCall = generator.generateCall(context, UserR2API.class, RestServerAPI.HOST, "deleteUser", AuthorizationManager.getInstance(context).getUserId(), !TextUtils.isEmpty(qqOpenId), !TextUtils.isEmpty(weboOpenId), !TextUtils.isEmpty(weixinOpenId));
            bmCall.enqueue(callback);
        } catch (Throwable throwable) {
            Logger.e(throwable, "deleteUser error");
        }
        return bmCall;
    }

    @Override
    public ICall updateFamilyMember(Context context, int memberId, FamilyMember familyMember, ICallback<Void> callback) {
        ICall<Void> bmCall = null;
        try {
            // memberId comes from the caller and is sent without the signed-in user id, unlike the
            // list and statistics calls.
            bmCall = generator.generateCall(context, UserR2API.class, RestServerAPI.HOST, "updateFamilyMember", memberId, familyMember);
            bmCall.enqueue(callback);
        } catch (Throwable throwable) {
            Logger.e(throwable, "updateFamilyMember error");
        }
        return bmCall;
    }

    @Override
    public ICall addFamilyMember(Context context, FamilyMember familyMember, ICallback<Void> callback) {
        ICall<Void> bmCall = null;
        try {
            // Sends only the member object; no user id is added here.
            bmCall = generator.generateCall(context, UserR2API.class, RestServerAPI.HOST, "addFamilyMember", familyMember);
            bmCall.enqueue(callback);
        } catch (Throwable throwable) {
            Logger.e(throwable, "addFamilyMember error");
        }
        return bmCall;
    }

    @Override
    public ICall getFamilyMemberList(Context context, ICallback<List<FamilyMember>> callback) {
        ICall<List<FamilyMember>> bmCall = null;
        try {
            // The result type is a list, so the callback receives every family member of the
            // signed-in user in one response.
            bmCall = generator.generateCall(context, UserR2API.class, RestServerAPI.HOST, "getFamilyMemberList", AuthorizationManager.getInstance(context).getUserId());
            bmCall.enqueue(callback);
        } catch (Throwable throwable) {
            Logger.e(throwable, "getFamilyMemberList error");
        }
        return bmCall;
    }

    @Override
    public ICall getAvatarUploadInfo(Context context, ICallback<AvatarUploadInfo> callback) {
        ICall<AvatarUploadInfo> bmCall = null;
        try {
            bmCall = generator.generateCall(context, UserR2API.class, RestServerAPI.HOST, "getAvatarUploadInfo", AuthorizationManager.getInstance(context).getUserId());
            bmCall.enqueue(callback);
        } catch (Throwable throwable) {
            Logger.e(throwable, "getAvatarUploadInfo error");
        }
        return bmCall;
    }

    @Override
    public ICall getAvatarAddress(Context context, ICallback<AvatarDownloadAddress> callback) {
        ICall<AvatarDownloadAddress> bmCall = null;
        try {
            bmCall = generator.generateCall(context, UserR2API.class, RestServerAPI.HOST, "getAvatarAddress", AuthorizationManager.getInstance(context).getUserId());
            bmCall.enqueue(callback);
        } catch (Throwable throwable) {
            Logger.e(throwable, "getAvatarAddress error");
        }
        return bmCall;
    }

    @Override
    public ICall requestSendEmail(Context context, EmailSendRequest emailSendRequest, ICallback<Void> callback) {
        ICall<Void> bmCall = null;
        try {
            bmCall = generator.generateCall(context, UserR2API.class, RestServerAPI.HOST, "requestSendEmail", AuthorizationManager.getInstance(context).getUserId(), emailSendRequest);
            bmCall.enqueue(callback);
        } catch (Throwable throwable) {
            Logger.e(throwable, "requestSendEmail error");
        }
        return bmCall;
    }

    @Override
    public ICall getAppPackageInfo(Context context, int type, int packageType, int language, ICallback<AppPackageInfo> callback) {
        ICall<AppPackageInfo> bmCall = null;
        try {
            // The three ints go out positionally with no range check here, so their order must
            // match the generator's expectation for this endpoint.
            bmCall = generator.generateCall(context, UserR2API.class, RestServerAPI.HOST, "getAppPackageInfo", type, packageType, language);
            bmCall.enqueue(callback);
        } catch (Throwable throwable) {
            Logger.e(throwable, "getAppPackageInfo error");
        }
        return bmCall;
    }

    @Override
    public ICall uploadStatistics(Context context, int familyMemberId, List<StatisticsInfo> statisticsInfoList, ICallback<Void> callback) {
        ICall<Void> bmCall = null;
        try {
            // Argument order is user id, then familyMemberId, then the list as given. An empty
            // list is not filtered out here and is still sent.
            bmCall = generator.generateCall(context, UserR2API.class, RestServerAPI.HOST, "uploadStatistics", AuthorizationManager.getInstance(context).getUserId(), familyMemberId, statisticsInfoList);
            bmCall.enqueue(callback);
        } catch (Throwable throwable) {
            Logger.e(throwable, "uploadStatistics error");
        }
        return bmCall;
    }

    @Override
    public ICall putUserFlag(Context context, int flag, ICallback<Void> callback) {
        ICall<Void> bmCall = null;
        try {
            // The flag goes out as a raw int alongside the signed-in user id, with no validation
            // in this method.
            bmCall = generator.generateCall(context, UserR2API.class, RestServerAPI.HOST, "putUserFlag", AuthorizationManager.getInstance(context).getUserId(), flag);
            bmCall.enqueue(callback);
        } catch (Throwable throwable) {
            Logger.e(throwable, "putUserFlag error");
        }
        return bmCall;
    }
}
