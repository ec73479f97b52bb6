/*
 * Acts as the app-wide user-account layer between screens, the user REST service and local user
 * storage: login (password and third-party), registration, verification codes, profile, password,
 * family-member and avatar operations. Most public methods send one request through the user REST
 * service and turn its response into a Callback of success flag plus message or body. Successful
 * responses usually update the shared local UserStorage before the caller hears back, so local
 * state reflects the server only after a confirmed reply. Some flows chain requests: login then
 * family-member fetch, an existence check before sending an SMS code, upload-token fetch then a
 * Qiniu upload on a pooled thread.
 */
package cn.belvatix.android.thermometer.user.controller;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import cn.belvatix.android.thermometer.network.basic.ICallback;
import cn.belvatix.android.thermometer.network.basic.BelvatixNetwork;
import cn.belvatix.android.thermometer.network.basic.Response;
import cn.belvatix.android.thermometer.network.volley.RestServerRequest;
import cn.belvatix.android.thermometer.user.R;
import cn.belvatix.android.thermometer.user.network.IUserRestServer;
import cn.belvatix.android.thermometer.user.network.UserRestServerImpl;
import cn.belvatix.android.thermometer.user.storage.FamilyMemberModel;
import cn.belvatix.android.thermometer.user.storage.TempUser;
import cn.belvatix.android.thermometer.user.storage.UserModel;
import cn.belvatix.android.thermometer.user.storage.UserStorage;
import cn.belvatix.be.auth.PasswordUtils;
import cn.belvatix.be.exception.BelvatixException;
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

import com.basic.thread.LollypopThreadPool;
import com.basic.util.Callback;
import com.basic.util.CommonUtil;
import com.basic.util.GsonUtil;
import com.basic.util.TimeUtil;
import com.orhanobut.logger.Logger;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * 用户中心业务逻辑层
 */
public class UserBusinessManager {

    /**
     * Built eagerly when the class loads, so every caller shares one set of the service, request
     * and storage fields below.
     */
    private static UserBusinessManager instance = new UserBusinessManager();

    public static UserBusinessManager getInstance() {
        return instance;
    }

    //用户中心的服务请求
    private final IUserRestServer userRestServer = new UserRestServerImpl();

    /**
     * Used here only by getAvatar to fetch the avatar image from a full URL.
     */
    private final RestServerRequest restServerRequest = new RestServerRequest();

    //用户中心的数据存储
    private final UserStorage userStorage = new UserStorage();

    /**
     * Set before the avatar address request and cleared in both of its callbacks, so a second
     * downloadAvatar call made while a request is pending returns at once instead of sending a
     * duplicate.
     */
    private boolean isDownloadingHeadIcon;

    /**
     * A stored user id of 0 is how autoLogin tells that no one is logged in.
     */
    public int getUserId() {
        return userStorage.getUserId();
    }

    public UserModel getUserModel() {
        return userStorage.getUserModel();
    }

    /**
     * 自动登录。
     *
     * @param context
     * @param callback
     */
    public void autoLogin(final Context context, final Callback callback) {
        // Answers synchronously from local storage with no network call; an id of 0 or a missing
        // model both report false with null data.
        int userId = userStorage.getUserId();
        if (userId == 0) {
            callback.doCallback(false, null);
            return;
        }
        UserModel userModel = UserBusinessManager.getInstance().getUserModel();
        if (userModel == null) {
            callback.doCallback(false, null);
            return;
        }
        // Reapplies the stored model's credentials through storage before reporting success, so
        // later authenticated requests can run without a fresh login.
        userStorage.compatibleAuth(context, userModel);
        callback.doCallback(true, null);
    }


    public void logout(final Context context) {
        userStorage.logout(context);
    }

    /**
     * 发送短信验证码
     *
     * @param context
     * @param phone
     * @param cb
     */
    public void sendVerifyCode(final Context context, final long phone,
                               final Callback cb) {
        // Existence is checked first so registration codes go only to numbers with no account.
        // checkUserExist reports true only for HTTP 200, so a 404, any other code or a network
        // failure all lead to the SMS being sent.
        doesUserExist(context, phone, new Callback() {
            @Override
            public void doCallback(Boolean result, Object o) {
                if (!result) {
                    Logger.d("用户不存在");
                    //用户不存在，发送验证码
                    userRestServer.sendSmsVerifyCode(context, phone, new ICallback<Void>() {
                        @Override
                        public void onResponse(Void body, Response response) {
                            cb.doCallback(response.isSuccessful(), response.getMessage());
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            cb.doCallback(false, t.getMessage());
                        }
                    });

                } else  {
                    Logger.d("用户存在");
                    // Passes on the localized "phone exists" text from checkUserExist as the
                    // failure message.
                    cb.doCallback(false, o);
                }
            }
        });
    }

    /**
     * 发送短信验证码。
     * 用于忘记密码的界面，和sendVerifyCode的不同之处在于，当用户不存在的时候不发送验证码。
     *
     * @param context
     * @param phone
     * @param cb
     */
    public void sendVerifyCodeForgetPassword(Context context, final long phone, final Callback cb) {

        doesUserExist(context, phone, new Callback() {
            @Override
            public void doCallback(Boolean result, Object o) {
                // The reverse of sendVerifyCode: the code is sent only when the server answered
                // 200, so a 404, another status or a network failure ends with false and the
                // message from checkUserExist.
                if (result) {
                    userRestServer.sendSmsVerifyCode(context, phone, new ICallback<Void>() {
                        @Override
                        public void onResponse(Void body, Response response) {
                            cb.doCallback(response.isSuccessful(), response.getMessage());
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            cb.doCallback(false, t.getMessage());
                        }
                    });
                } else {
                    cb.doCallback(false, o);
                }
            }
        });
    }

    /**
     * 检查短信验证码
     *
     * @param context
     * @param phone
     * @param verifyCode
     * @param cb
     */
    public void checkVerifyCode(Context context, long phone, int verifyCode, final Callback cb) {

        // Only the code goes into the request body; the phone number is passed to the service
        // separately.
        SmsVerifyInfo smsVerifyInfo = new SmsVerifyInfo();
        smsVerifyInfo.setVerifyCode(verifyCode);
        userRestServer.checkSmsVerifyCode(context, phone, smsVerifyInfo, new ICallback<Void>() {
            @Override
            public void onResponse(Void body, Response response) {
                cb.doCallback(response.isSuccessful(), response.getMessage());
            }

            @Override
            public void onFailure(Throwable t) {
                cb.doCallback(false, t.getMessage());
            }
        });
    }

    /**
     * 发送邮箱验证。
     *
     * @param context
     * @param email
     * @param cb
     */
    public void validateEmail(final Context context, final String email, final Callback cb) {
        EmailVerifyRequest emailVerifyRequest = new EmailVerifyRequest();
        emailVerifyRequest.setEmail(email);
        userRestServer.sendValidateEmail(context, emailVerifyRequest, new ICallback<Void>() {
            @Override
            public void onResponse(Void body, Response response) {
                // A 400 means the server rejected the address, so the server's message is replaced
                // by a localized invalid-email text; success is still taken from isSuccessful.
                if (400 == response.getCode()) {
                    response.setMessage(context.getString(R.string.email_is_invalid));
                }
                cb.doCallback(response.isSuccessful(), response.getMessage());
            }

            @Override
            public void onFailure(Throwable t) {
                cb.doCallback(false, t.getMessage());
            }
        });
    }


    /**
     * 核实用户是否存在
     *
     * @param context
     * @param tempUser
     * @param cb
     */
    public void doesUserExist(Context context, TempUser tempUser, Callback cb) {
        String weixinId = null;
        String weiboId = null;
        String qqId = null;
        // Exactly one of the three ids is filled, chosen by the login type; any other type leaves
        // all three null. The phone is sent as 0 and the email as null, so only the third-party id
        // identifies the user.
        switch (tempUser.getType()) {
            case Weibo:
                weiboId = tempUser.getOpenId();
                break;
            case Weixin:
                weixinId = tempUser.getOpenId();
                break;
            case QQ:
                qqId = tempUser.getOpenId();
                break;
        }


        checkUserExist(context, 0, weixinId, weiboId, qqId, null, cb);
    }

    /**
     * 核实用户是否存在
     *
     * @param context
     * @param phoneNo
     * @param cb
     */
    private void doesUserExist(Context context, long phoneNo, Callback cb) {

        checkUserExist(context, phoneNo, null, null, null, null, cb);
    }

    /**
     * 核实用户是否存在
     *
     * @param context
     * @param email
     * @param cb
     */
    public void doesUserExist(Context context, String email, Callback cb) {

        checkUserExist(context, 0, null, null, null, email, cb);
    }


    /**
     * Shared by the three doesUserExist overloads, each filling a single identifier and leaving
     * the rest at 0 or null. The result is true only for HTTP 200; 404 gives false with the
     * localized "phone not exist" text, while any other status or a network failure gives false
     * with an empty message.
     */
    private void checkUserExist(final Context context, long phoneNo, String weixinId, String weiboId, String qqId, String email, final Callback cb) {

        userRestServer.checkUserExist(context, phoneNo, weixinId, weiboId, qqId, email, new ICallback<Void>() {
            @Override
            public void onResponse(Void body, Response response) {
                if (response.getCode() == 404) {
                    // 用户不存在
                    cb.doCallback(false, context.getString(R.string.phone_not_exist));
                } else if (response.getCode() == 200) {
                    // 用户已经存在
                    cb.doCallback(true, context.getString(R.string.phone_exist));
                } else {
                    cb.doCallback(false, "");
                }
            }

            @Override
            public void onFailure(Throwable t) {
                cb.doCallback(false, "");
            }
        });
    }

    /**
     * Passes the server's answer about the address's verification state straight through as
     * success flag and message.
     */
    public void validateEmailState(final Context context, final String email, final Callback cb) {
        userRestServer.checkValidateEmail(context, email, new ICallback<Void>() {
            @Override
            public void onResponse(Void body, Response response) {
                cb.doCallback(response.isSuccessful(), response.getMessage());
            }

            @Override
            public void onFailure(Throwable t) {
                cb.doCallback(false, t.getMessage());
            }
        });
    }

    /**
     * 从服务器端获取用户信息
     *
     * @param context
     * @param callback
     */
    public void getUserInfoFromService(final Context context, final ICallback<User> callback) {
        userRestServer.getUser(context, new ICallback<User>() {
            @Override
            public void onResponse(User body, Response response) {
                if (response.isSuccessful()) {
                    // The local model is parsed from the raw response body, not copied from the
                    // typed User, and its id is taken from that User before storage merges it. The
                    // caller's callback always gets the original body and response, whether or not
                    // the local update ran.
                    UserModel userModel = GsonUtil.getGson().fromJson(response.getBody(), UserModel.class);
                    userModel.setUserId(body.getId());
                    userStorage.updateLocalUserModelByServer(userModel);
                }
                callback.onResponse(body, response);
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    /**
     * 从服务器上删除用户信息。
     *
     * @param context
     * @param userModel
     * @param cb
     */
    public void deleteUserInfo(final Context context, final UserModel userModel, final Callback cb) {
        // The request carries only the model's three third-party ids; the id is set on the User
        // but the service call does not receive it.
        final User user = userModel.createUser();
        user.setId(getUserId());
        userRestServer.deleteUser(context, user.getQqId(), user.getWeiboId(), user.getWeixinId(), new ICallback<Void>() {
            @Override
            public void onResponse(Void body, Response response) {
                if (response.isSuccessful()) {
                    // Only one binding is cleared locally, the first non-empty one in the order
                    // QQ, Weixin, Weibo. The change is written to the stored model from
                    // getUserModel, not to the userModel argument, and then saved.
                    if (!TextUtils.isEmpty(user.getQqId())) {
                        getUserModel().setQqId("");
                    } else if (!TextUtils.isEmpty(user.getWeixinId())) {
                        getUserModel().setWeixinId("");

                    } else if (!TextUtils.isEmpty(user.getWeiboId())) {
                        getUserModel().setWeiboId("");
                    }

                    getUserModel().save();
                }
                cb.doCallback(response.isSuccessful(), response.getMessage());
            }

            @Override
            public void onFailure(Throwable t) {
                cb.doCallback(false, t.getMessage());
            }
        });
    }

    /**
     * 更新家人信息。
     *
     * @param context
     * @param familyMember
     * @param cb
     */
    public void updateFamilyMember(Context context, final FamilyMember familyMember, final Callback cb) {
        // The request is stamped with the logged-in user's id before sending; local storage
        // changes only after the server confirms.
        familyMember.setUserId(getUserId());
        userRestServer.updateFamilyMember(context, familyMember.getId(), familyMember, new ICallback<Void>() {
            @Override
            public void onResponse(Void body, Response response) {
                if (response.isSuccessful()) {
                    userStorage.updateFamilyMember(familyMember);
                }
                cb.doCallback(response.isSuccessful(), response.getMessage());
            }

            @Override
            public void onFailure(Throwable t) {
                // Unlike most failure paths here, the Throwable itself is passed as data, not its
                // message.
                cb.doCallback(false, t);
            }
        });
    }


    /**
     * 新增家人信息。
     *
     * @param context
     * @param familyMember
     * @param cb
     */
    public void addFamilyMember(Context context, final FamilyMember familyMember, final Callback cb) {
        userRestServer.addFamilyMember(context, familyMember, new ICallback<Void>() {
            @Override
            public void onResponse(Void body, Response response) {
                if (response.isSuccessful()) {
                    // The member is stored locally as sent; no id or other value from the response
                    // body is merged in.
                    userStorage.addFamilyMember(familyMember);
                }
                cb.doCallback(response.isSuccessful(), response.getMessage());
            }

            @Override
            public void onFailure(Throwable t) {
                cb.doCallback(false, t);
            }
        });
    }

    /**
     * 获取家庭成员
     *
     * @return
     */
    public List<FamilyMemberModel> getFamilyMembers() {
        // Reads local storage only; the list is refreshed from the server by
        // getFamilyMembersFromServer after each successful login.
        return userStorage.getFamilyMemberList();
    }

    /**
     * 更新用户信息
     *
     * @param context
     * @param userModel
     * @param cb
     */
    public void updateUserInfo(final Context context, final UserModel userModel, final Callback cb) {
        // With a local model present, the server update runs first and the local merge happens
        // only on success. Without one, the request goes out unchanged and nothing local is
        // touched.
        if (userModel == null) {
            cb.doCallback(false, null);
            return;
        }
        final User user = userModel.createUser();
        if (getUserModel() != null) {
            user.setId(getUserId());
            updateUser(context, user, new Callback() {
                @Override
                public void doCallback(Boolean result, Object data) {
                    if (result) {
                        // The local model is checked again because it can be cleared, for example
                        // by logout, while the request is pending; in that case the caller's
                        // callback is not called.
                        if(getUserModel() == null){
                            return;
                        }
                        // A password is copied only when the update carried one, so updates
                        // without a password keep the stored password.
                        if(!TextUtils.isEmpty(userModel.getPassword())){
                            getUserModel().setPassword(userModel.getPassword());
                        }
                        getUserModel().update(userModel);
                    }
                    // cb may be null, as in the avatar upload, which sends its update without a
                    // callback.
                    if (cb != null) {
                        cb.doCallback(result, data);
                    }
                }
            });
        } else {
            updateUser(context, user, cb);
        }
    }

    /**
     * A non-empty password routes the whole User to the password-reset endpoint. Otherwise the id
     * acts only as a gate: it must be positive, meaning a logged-in user, and is reset to 0 before
     * sending in both branches, so the request body never carries it.
     */
    private void updateUser(Context context, final User user, final Callback cb) {
        if (!TextUtils.isEmpty(user.getPassword())) {
            // 1 修改的密码
            user.setId(0);
            userRestServer.resetPasswordZh(context, user, new ICallback<Void>() {
                @Override
                public void onResponse(Void body, Response response) {
                    cb.doCallback(response.isSuccessful(), response.getMessage());
                }

                @Override
                public void onFailure(Throwable t) {
                    cb.doCallback(false, t.getMessage());
                }
            });
        } else {
            // 2 非密码的其他用户信息
            if (user.getId() > 0) {
                user.setId(0);
                userRestServer.updateUser(context, user, new ICallback<Void>() {
                    @Override
                    public void onResponse(Void body, Response response) {
                        cb.doCallback(response.isSuccessful(), response.getMessage());
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        cb.doCallback(false, t.getMessage());
                    }
                });
            }
        }
    }

    /**
     * 更新手机信息
     *
     * @param context
     */

    public void updatePhoneInfo(Context context, String LcInstallationId, boolean isEasyAtHome) {

        // Starts from an empty model so only the device fields set below, plus timezone and source
        // when they apply, are sent in the update.
        UserModel userModel = new UserModel();
        userModel.setCarrier(CommonUtil.getProvidersName(context));
        // The device id and installation id are read only when READ_PHONE_STATE is granted.
        // Otherwise the permission is requested, which needs the context to be an Activity, and
        // the update goes out without them.
        if (ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            userModel.setPhoneId(tm.getDeviceId());//IMEI
            if (!TextUtils.isEmpty(LcInstallationId)) {
                userModel.setLcInstallationId(LcInstallationId);
            }
        } else {
            ActivityCompat.requestPermissions((Activity) context, new String[]{"android.permission.READ_PHONE_STATE"}, 0);
        }

        userModel.setPhoneType(Build.MODEL);
        userModel.setPhoneOSVersion(Build.VERSION.RELEASE);

        //获取versionName
        try {
            // Reads versionName from this app's own package; if the lookup fails, the app version
            // stays unset and the update still proceeds.
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            userModel.setAppVersion(pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The register timezone is sent only when the stored user has none, so an existing value
        // is never overwritten by the device's current zone.
        if (TextUtils.isEmpty(getUserModel().getRegisterTimezone())) {
            String timeZoneId = TimeUtil.getTimeZoneIdFromGMT(TimeZone.getDefault());
            userModel.setRegisterTimezone(timeZoneId);
        }

        /**
         * EasyAtHome 的用户需要标记 source
         */
        if (isEasyAtHome) {
            Logger.i("source from easyAtHome");
            userModel.setSource(User.Source.EASY_AT_HOME.getValue());
        }
        Logger.i(userModel.toString());

        // The update's result is ignored; updateUserInfo still merges the sent fields into the
        // local model on success.
        updateUserInfo(context, userModel, new Callback() {
            @Override
            public void doCallback(Boolean success, Object data) {
            }
        });
    }

    /**
     * 国外修改密码
     *
     * @param context
     * @param email
     * @param cb
     */
    public void resetPasswordEn(final Context context, final String email, final Callback cb) {
        ResetPasswordRequest request = new ResetPasswordRequest();
        request.setEmail(email);
        userRestServer.resetPassword(context, request, new ICallback<Void>() {
            @Override
            public void onResponse(Void body, Response response) {
                // As in validateEmail, a 400 means the address was rejected and gets a localized
                // message, while success still follows isSuccessful.
                if (400 == response.getCode()) {
                    response.setMessage(context.getString(R.string.email_is_invalid));
                }
                cb.doCallback(response.isSuccessful(), response.getMessage());
            }

            @Override
            public void onFailure(Throwable t) {
                cb.doCallback(false, t.getMessage());
            }
        });
    }

    /**
     * 登录接口
     *
     * @param context
     * @param phone
     * @param email
     * @param password
     * @param cb
     */
    public void login(final Context context, final long phone, final String email, String password, final Callback cb) {
        String encryptedPassword;
        try {
            // The password is encrypted on the device before sending; if encryption throws, the
            // request is never sent and a localized password error is reported.
            encryptedPassword = PasswordUtils.encryptPassword(password);
        } catch (BelvatixException e) {
            cb.doCallback(false, context.getString(R.string.login_password_error));
            return;
        }
        final LoginRequest loginRequest = new LoginRequest(phone, encryptedPassword);
        // Email is added only when non-empty; the phone value is always part of the request, and 0
        // stands for "no phone".
        if (!TextUtils.isEmpty(email))
            loginRequest.setEmail(email);
        userRestServer.login(context, loginRequest, new ICallback<User>() {
            @Override
            public void onResponse(User body, Response response) {
                if (response.isSuccessful()) {
                    // A successful login is not reported yet: storage records the session, and the
                    // final callback comes from the family-member fetch, which logs the user out
                    // again if that fetch fails.
                    userStorage.login(context, loginRequest, body, response);
                    getFamilyMembersFromServer(context,cb);
                } else {
                    // A failed login is explained by a second request: if the account exists, the
                    // failure is reported as a wrong username or password; otherwise the "not
                    // exist" text from checkUserExist is passed on. A positive phone selects the
                    // phone lookup, else the email is used.
                    if (phone > 0) {
                        doesUserExist(context, phone, new Callback() {
                            @Override
                            public void doCallback(Boolean isUserExist, Object data) {
                                if (isUserExist) {
                                    cb.doCallback(false, context.getString(R.string.login_username_password_error));
                                } else {
                                    cb.doCallback(false, data);
                                }
                            }
                        });
                    } else {
                        doesUserExist(context, email, new Callback() {
                            @Override
                            public void doCallback(Boolean isUserExist, Object data) {
                                if (isUserExist) {
                                    cb.doCallback(false, context.getString(R.string.login_username_password_error));
                                } else {
                                    cb.doCallback(false, data);
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                cb.doCallback(false, t.getMessage());
            }
        });
    }


    /**
     * 第三方登录。
     *
     * @param tempUser
     * @param cb
     */
    public void login(final Context context, TempUser tempUser, final Callback cb) {
        final LoginRequest loginRequest = new LoginRequest();
        // Only the id matching the login type is filled; any other type sends a request with no
        // third-party id.
        switch (tempUser.getType()) {
            case Weibo:
                loginRequest.setWeiboId(tempUser.getOpenId());
                break;
            case Weixin:
                loginRequest.setWeixinId(tempUser.getOpenId());
                break;
            case QQ:
                loginRequest.setQqId(tempUser.getOpenId());
                break;
        }
        userRestServer.thirdPartyLogin(context, loginRequest, new ICallback<User>() {
            @Override
            public void onResponse(User body, Response response) {
                if (response.isSuccessful()) {
                    // As with password login, success is reported only after the family members
                    // have been stored.
                    userStorage.thirdPartyLogin(context, body, response);
                    getFamilyMembersFromServer(context, cb);
                } else {
                    cb.doCallback(false, response.getMessage());
                }
            }

            @Override
            public void onFailure(Throwable t) {
                cb.doCallback(false, t.getMessage());
            }
        });
    }

    /**
     * Ends both login flows. On success the server list replaces the local one and true is
     * reported; on an error response or network failure the session just stored is removed, so a
     * login never half-succeeds.
     */
    private void getFamilyMembersFromServer(final Context context, final Callback cb) {
        //如果登录成功，需要马上获取当前用户的FamilyMembers
        userRestServer.getFamilyMemberList(context, new ICallback<List<FamilyMember>>() {
            @Override
            public void onResponse(List<FamilyMember> body, Response response) {
                if (response.isSuccessful()) {
                    userStorage.saveFamilyMemberList(body);
                    cb.doCallback(true, response.getMessage());
                } else {
                    userStorage.logout(context);
                    cb.doCallback(false, response.getMessage());
                }
            }

            @Override
            public void onFailure(Throwable t) {
                userStorage.logout(context);
                cb.doCallback(false, t.getMessage());
            }
        });
    }

    /**
     * 注册
     *
     * @param context
     * @param email
     * @param password
     * @param tempUser
     * @param cb
     */
    public void register(final Context context, final String email, String password, TempUser tempUser, final Callback cb) {

        // Email registration sends phone 0 and verify code 0, which makes the private register
        // generate a negative placeholder phone number; the receiver code is empty, so no receiver
        // role is set.
        register(context, email, 0, password, 0, tempUser, "", cb);


    }


    /**
     * 注册
     *
     * @param context
     * @param phone
     * @param password
     * @param verifyCode
     * @param tempUser
     * @param receiverCode
     * @param cb
     */
    public void register(final Context context, final long phone, String password, final int verifyCode, TempUser tempUser, String receiverCode, final Callback cb) {

        // Phone registration sends an empty email; a positive phone means the private register
        // uses it as the phone number.
        register(context, "", phone, password, verifyCode, tempUser, receiverCode, cb);
    }

    /**
     * 对于中文环境来说，email和phone有且只有一个参与注册。而对于英文环境来说，email和phone最终落到存储上，都是phone，
     * 只是如果注册用户是email的时候，用verifyCode来区分email和phone而已。
     *
     * @param context
     * @param email
     * @param phone
     * @param password
     * @param verifyCode
     * @param tempUser
     * @param receiverCode
     * @param cb
     */
    private void register(final Context context, final String email, final long phone, String password, final int verifyCode, TempUser tempUser, String receiverCode, final Callback cb) {
        String encryptedPassword;
        try {
            encryptedPassword = PasswordUtils.encryptPassword(password);
        } catch (BelvatixException e) {
            cb.doCallback(false, context.getString(R.string.login_password_error));
            return;
        }
        final User user = new User();
        // A positive phone is used as-is; anything else is treated as an email registration.
        if (phone > 0) {
            user.setPhoneNo(phone);
        } else {
            user.setEmail(email);

            /**
             * 国外用户注册的时候，verifyCode传递的是0
             * 但是service端注册的时候，无法区分verifyCode为0的，到底是中国电话没有验证，还是国外邮箱注册
             */
            long rand = CommonUtil.randomInt(9) *
                    (long) Math.pow(10d, 9d) +
            CommonUtil.randomInt(9);
            // The cast to long makes the product a long, so it cannot overflow int. If randomInt
            // returned 3 and 7, rand = 3 * 1,000,000,000 + 7 = 3,000,000,007, and the phone is
            // stored as -3,000,000,007. The minus sign keeps these placeholders apart from real
            // phone numbers.
            user.setPhoneNo(-rand);
        }
        // A receiver code both records the code and switches the new account's role to RECEIVER.
        if (!TextUtils.isEmpty(receiverCode)) {
            user.setReceiverCode(receiverCode);
            user.setRole(User.Role.RECEIVER.getValue());
        }

        user.setVerifyCode(verifyCode);
        user.setPassword(encryptedPassword);
        // Creation time and register timezone come from the device clock and default zone at the
        // time of the call.
        user.setCreateTime(TimeUtil.getTimestamp(Calendar.getInstance().getTimeInMillis()));
        String timeZoneId = TimeUtil.getTimeZoneIdFromGMT(TimeZone.getDefault());
        user.setRegisterTimezone(timeZoneId);

        // With a third-party login pending, the User being built is passed to tempUser.getUser;
        // otherwise the nickname is a localized default.
        if (tempUser != null) {
            tempUser.getUser(user);

        } else {
            user.setNickname(context.getString(R.string.default_user_name));
        }
        userRestServer.createUser(context, user, new ICallback<CreateUserResult>() {
            @Override
            public void onResponse(CreateUserResult body, Response response) {
                // Storage is given the result and the submitted User before success is checked, so
                // it receives the body even for a failed response.
                userStorage.createUser(body, user);
                cb.doCallback(response.isSuccessful(), response.getMessage());
            }

            @Override
            public void onFailure(Throwable t) {
                cb.doCallback(false, t.getMessage());
            }
        });

    }

    /**
     * 获取第三方服务的AccessToken
     *
     * @param context
     * @param appId
     * @param provider
     * @param accessToken
     * @param openId
     * @param cb
     */
    public void getServiceAccessToken(final Context context, String appId, String provider, String accessToken, String openId, final Callback cb) {
        userRestServer.getServiceAccessToken(context, appId, provider, accessToken, openId, new ICallback<ServiceAccessToken>() {
            @Override
            public void onResponse(ServiceAccessToken body, Response response) {
                // Storage is given the token response whatever its status, and the caller gets the
                // token body itself, not a message.
                userStorage.getServiceAccessToken(context, body, response);
                cb.doCallback(response.isSuccessful(), body);
            }

            @Override
            public void onFailure(Throwable t) {
                cb.doCallback(false, t.getMessage());
            }
        });

    }

    public void changePassword(final Context context, String oldPassword, final String newPassword, final UserModel userModel, final Callback cb) {
        UpdatePasswordRequest request = new UpdatePasswordRequest(oldPassword, newPassword);
        userRestServer.changePassword(context, request, new ICallback<Void>() {
            @Override
            public void onResponse(Void body, Response response) {
                // A 400 is read as a wrong old password and replaced with a localized message. Any
                // other response is passed through, and only on success is the new password
                // written to the given model and saved.
                if (400 == response.getCode()) {
                    cb.doCallback(false, context.getString(R.string.old_password_wrong));
                } else {
                    if (response.isSuccessful()) {
                        userModel.setPassword(newPassword);
                        userModel.save();
                    }
                    cb.doCallback(response.isSuccessful(), response.getMessage());
                }
            }

            @Override
            public void onFailure(Throwable t) {
                cb.doCallback(false, t.getMessage());
            }
        });
    }

    /**
     * 请求服务端发送邮件
     *
     * @param context
     * @param emailSendRequest
     */
    public void requestSendEmail(final Context context, EmailSendRequest emailSendRequest) {
        // Reports the result only through a Toast, with no callback, so the context must be able
        // to show one when the response arrives.
        userRestServer.requestSendEmail(context, emailSendRequest, new ICallback<Void>() {
            @Override
            public void onResponse(Void body, Response response) {
                if (response.isSuccessful()) {
                    Toast.makeText(context, R.string.send_suc, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.send_fail, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Toast.makeText(context, R.string.send_fail,Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 获取上传log的token
     *
     * @param context
     * @param userId
     * @param logType
     * @param callback
     */
    public void getUploadLogToken(Context context, int userId, LogType logType, final Callback callback) {
        userRestServer.getUploadLogToken(context, userId, logType, new ICallback<UserLogUploadInfo>() {
            @Override
            public void onResponse(UserLogUploadInfo body, Response response) {
                // On success the caller gets the UserLogUploadInfo body; in every failure case
                // data is null.
                if (response.isSuccessful()) {
                    callback.doCallback(true, body);
                } else {
                    callback.doCallback(false, null);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                callback.doCallback(false, null);
            }
        });
    }

    public void getAppPackageInfo(final Context context, boolean isEasyAtHome, final Callback cb) {

        // The package type follows the network's debug setting and the platform type follows
        // isEasyAtHome; together with the device language they pick which package record the
        // server returns.
        int packageType = AppPackageInfo.PackageType.RELEASE.getType();
        if (BelvatixNetwork.getInstance().isDebugType(context)) {
            packageType = AppPackageInfo.PackageType.DEBUG.getType();
        }
        int platformType;
        if (isEasyAtHome) {
            platformType = AppPackageInfo.PlatformType.ANDROID_EASYATHOME.getType();
        } else {
            platformType = AppPackageInfo.PlatformType.ANDROID_FEMOMETER.getType();
        }
        userRestServer.getAppPackageInfo(context, platformType, packageType, CommonUtil.getLanguage(), new ICallback<AppPackageInfo>() {
            @Override
            public void onResponse(AppPackageInfo body, Response response) {
                if (response.isSuccessful()) {
                    cb.doCallback(true, body);
                } else {
                    cb.doCallback(false, null);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                cb.doCallback(false, null);
            }
        });
    }


    /**
     * 同步统计数据
     *
     * @param context
     * @param statisticsInfoList
     */
    void uploadStatisticsInfoReport(Context context, int familyMemberId, List<StatisticsInfo> statisticsInfoList, final Callback cb) {
        // Package-private, so only classes in this package can upload the statistics list for one
        // family member.
        userRestServer.uploadStatistics(context, familyMemberId, statisticsInfoList, new ICallback<Void>() {
            @Override
            public void onResponse(Void body, Response response) {
                cb.doCallback(response.isSuccessful(), response.getMessage());
            }

            @Override
            public void onFailure(Throwable t) {
                cb.doCallback(false, t.getMessage());
            }
        });
    }

    /**
     * A pass-through: only the flag value is sent, and the server's status and message go to the
     * callback unchanged.
     */
    public void setUserFlag(Context context, int flag, final Callback callback) {
        userRestServer.putUserFlag(context, flag, new ICallback<Void>() {
            @Override
            public void onResponse(Void body, Response response) {
                callback.doCallback(response.isSuccessful(), response.getMessage());
            }

            @Override
            public void onFailure(Throwable t) {
                callback.doCallback(false, t.getMessage());
            }
        });
    }


    /**
     * 下载头像
     *
     * @param context
     * @param callback
     */
    public void downloadAvatar(final Context context, final Callback callback) {
        //服务端无头像存储地址，不需要去七牛上获取头像（避免了不必要的请求）
        if (TextUtils.isEmpty(getUserModel().getAvatarAddress()))
            return;
        // An empty avatar address means the server holds no avatar, so no request is made; neither
        // this return nor the guard below calls the callback.
        if (isDownloadingHeadIcon) {
            return;
        }
        isDownloadingHeadIcon = true;
        userRestServer.getAvatarAddress(context, new ICallback<AvatarDownloadAddress>() {
            @Override
            public void onResponse(AvatarDownloadAddress body, Response response) {
                isDownloadingHeadIcon = false;
                if (response.isSuccessful()) {
                    // The server returns only a relative uri, and a fixed CDN host prefix makes it
                    // a full URL, which getAvatar then fetches.
                    String url = "http://avatar.cdn.example/" + body.getUri();
                    getAvatar(context, url, callback);
                } else {
                    callback.doCallback(false, response.getMessage());
                }
            }

            @Override
            public void onFailure(Throwable t) {
                isDownloadingHeadIcon = false;
                callback.doCallback(false, t.getMessage());
            }
        });
    }

    /**
     * 获取头像图片
     *
     * @param context
     * @param url
     * @param cb
     */
    public void getAvatar(final Context context, String url, final Callback cb) {
        Logger.i("七牛头像地址：" + url);
        // The success flag and image data from the request layer are passed straight to cb after
        // logging.
        restServerRequest.imageRequestAdd(context, url, new Callback() {
            @Override
            public void doCallback(Boolean success, Object data) {
                Logger.i("七牛头像获取结果：" + success);
                cb.doCallback(success, data);
            }
        });
    }

    /**
     * 获取七牛的uploadToken
     *
     * @param context
     * @param callback
     */
    public void getAvatarUploadInfo(Context context, ICallback<AvatarUploadInfo> callback) {
        // Callers get the raw ICallback result with no local handling.
        userRestServer.getAvatarUploadInfo(context, callback);
    }

    /**
     * Two steps: first the Qiniu file name and upload token are fetched from the user service; on
     * success the upload itself runs as a task posted to the thread pool named "QINIU". The
     * handler must be non-null, because progress messages are sent to it.
     */
    public void uploadAvatar(final Context context, final String path, final Callback callback, final Handler handler) {
        getAvatarUploadInfo(context, new ICallback<AvatarUploadInfo>() {
            @Override
            public void onResponse(final AvatarUploadInfo body, Response response) {
                if (response.isSuccessful()) {
                    LollypopThreadPool.getInstance().get("QINIU").post(new Runnable() {
                        @Override
                        public void run() {
                            uploadAvatar(context, path, body, callback, handler);
                        }
                    });
                } else {
                    callback.doCallback(false, response.getMessage());
                }
            }

            @Override
            public void onFailure(Throwable t) {
                callback.doCallback(false, t.getMessage());
            }
        });
    }

    private void uploadAvatar(final Context context, String path, AvatarUploadInfo avatarUploadInfo, final Callback callback, final Handler handler) {
        String key = avatarUploadInfo.getFileName();
        String token = avatarUploadInfo.getUploadToken();
        // A new UploadManager is created for each upload; the file name from the server is used as
        // the object key, together with its token.
        UploadManager uploadManager = new UploadManager();

        uploadManager.put(path, key, token, new UpCompletionHandler() {
            public void complete(String key, ResponseInfo info, JSONObject response) {
                // After a successful upload the key becomes the avatar address through
                // updateUserInfo with a null callback, so the upload is reported as successful
                // even before, and regardless of whether, that profile update succeeds.
                if (info.isOK()) {
                    UserModel userModel = new UserModel();
                    userModel.setAvatarAddress(key);
                    UserBusinessManager.getInstance().updateUserInfo(context, userModel, null);
                    callback.doCallback(true, key);
                } else {
                    callback.doCallback(false, null);
                }
            }
        }, new UploadOptions(null, null, false,
                new UpProgressHandler() {
                    public void progress(String key, double percent) {
                        // Each progress step sends the percent as a boxed Double in msg.obj, with
                        // what left at 0, so the handler must read it from obj.
                        Message msg = Message.obtain();
                        msg.obj = percent;
                        handler.sendMessage(msg);
                    }
                }, null));
    }

    /**
     * 构造函数
     * 用户中心发起的网络请求，用户中心的数据存储管理器，这些都是私有域
     */
    private UserBusinessManager() {
    }
}
