/*
 * Sends account creation and login requests. Each request first encrypts the password and stores
 * the app key, then calls the REST server. On success it caches the user id, family member id and
 * encrypted password through CacheManager. Server replies, transport failures and encryption
 * errors all reach the same callback method as a Response. The callback field is read when the
 * result arrives, so a callback registered before the reply still receives it.
 */
package cn.belvatix.android.thermometer.sdk;

import android.content.Context;

import cn.belvatix.android.thermometer.network.basic.AuthorizationManager;
import cn.belvatix.android.thermometer.network.basic.ICallback;
import cn.belvatix.android.thermometer.network.basic.Response;
import cn.belvatix.android.thermometer.user.network.IUserRestServer;
import cn.belvatix.android.thermometer.user.network.UserRestServerImpl;
import cn.belvatix.be.auth.PasswordUtils;
import cn.belvatix.be.exception.BelvatixException;
import cn.belvatix.be.model.CreateUserResult;
import cn.belvatix.be.model.LoginRequest;
import cn.belvatix.be.model.User;

import com.basic.util.TimeUtil;
import com.orhanobut.logger.Logger;

import java.util.TimeZone;

/**
 * Handles account creation, login and logout; results are delivered only through the registered
 * BelvatixCallback.
 */
class UserManager {

    private final IUserRestServer userRestServer = new UserRestServerImpl();

    /**
     * Every result path checks this for null, so results are silently dropped when no callback is
     * registered.
     */
    private BelvatixSDK.BelvatixCallback callback;
    void setCallback(BelvatixSDK.BelvatixCallback belvatixCallback) {
        this.callback = belvatixCallback;
    }

    /**
     * create user
     *
     * @param context context
     * @param appKey appKey
     * @param phoneNo phone
     * @param password 密码
     */
    void createUser(Context context, String appKey, long phoneNo, String password) {
        try {
            // If encryption throws, no request is sent and the catch block reports a Response
            // built from the exception's cause.
            String encryptedPassword = PasswordUtils.encryptPassword(password);
            Logger.d("createUser : " + phoneNo);

            User user = new User();
            user.setPhoneNo(phoneNo);
            user.setPassword(encryptedPassword);
            user.setVerifyCode(82806102);
            // Creation time and timezone come from the device clock and default timezone at the
            // moment of the request.
            user.setCreateTime(TimeUtil.getTimestamp(System.currentTimeMillis()));
            user.setRegisterTimezone(TimeUtil.getTimeZoneIdFromGMT(TimeZone.getDefault()));
            user.setNickname(context.getString(R.string.default_user_name));

            // The app key is stored before the request is sent, and it stays set even if the
            // request fails.
            AuthorizationManager.getInstance(context).setAppKey(context, appKey);
            userRestServer.createUser(context, user, new ICallback<CreateUserResult>() {
                @Override
                public void onResponse(CreateUserResult response, cn.belvatix.android.thermometer.network.basic.Response resultResponse) {
                    // Only a successful reply is cached, but the callback gets the same
                    // resultResponse in both cases, so callers must check isSuccessful themselves.
                    if (resultResponse.isSuccessful()) {
                        // The encrypted password is cached, not the plain one the caller passed
                        // in.
                        CacheManager.getInstance().saveLogin(context, response.getUserId(), response.getFamilyMemberId(), encryptedPassword);
                    }
                    if(callback != null) {
                        callback.createUser(resultResponse);
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    if(callback != null) {
                        // A transport failure is wrapped into a Response with its message and
                        // throwable, so callers handle every outcome in one method.
                        callback.createUser(new Response(throwable.getMessage(), throwable));
                    }
                }
            });
        } catch (BelvatixException e) {
            if(callback != null) {
                callback.createUser(new Response(e.getCause().getMessage(), e.getCause()));
            }
        }
    }

    /**
     * login
     *
     * @param context  context
     * @param appKey   appKey
     * @param phoneNo  phone
     * @param password 密码
     */
    void signIn(Context context, String appKey, long phoneNo, String password){
        try {
            String encryptedPassword = PasswordUtils.encryptPassword(password);

            Logger.d("signIn : " + phoneNo);
            LoginRequest loginRequest = new LoginRequest(phoneNo, encryptedPassword);
            AuthorizationManager.getInstance(context).setAppKey(context, appKey);
            userRestServer.login(context,loginRequest, new ICallback<User>() {
                @Override
                public void onResponse(User response, cn.belvatix.android.thermometer.network.basic.Response resultResponse) {
                    if(resultResponse.isSuccessful()){
                        // The login reply fills the same cache slots as createUser: getId as the
                        // user id and getSelfMemberId as the family member id.
                        CacheManager.getInstance().saveLogin(context, response.getId(), response.getSelfMemberId(), encryptedPassword);
                    }
                    if(callback != null){
                        callback.login(resultResponse);
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    if(callback !=null) {
                        callback.login(new Response(throwable.getMessage(), throwable));
                    }
                }
            });
        } catch (BelvatixException e) {
            if(callback != null) {
                callback.login(new Response(e.getCause().getMessage(), e.getCause()));
            }
        }
    }

    /**
     * 登出,清除 token 信息，请求标识等
     * @param context 上下文
     */
    void signOut(Context context) {
        Logger.d("signOut");

        // Only local login state and the cached address are cleared; the Bluetooth link is handled
        // by BelvatixSDK.signOut.
        CacheManager.getInstance().logout(context);
    }
}
