/*
 * Handles sign-up and sign-in for the SDK: the password is encrypted with PasswordUtils and the
 * app key is stored before the request. On a successful server reply, the user id, family member
 * id and encrypted password are saved through CacheManager. Results reach the registered
 * BelvatixSDK callback as a Response, including network failures and encryption errors. The local
 * variant skips the server and saves fixed ids, and signOut clears the session and the cached
 * device address.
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

class UserManager {

    private final IUserRestServer userRestServer = new UserRestServerImpl();
    private BelvatixSDK.BelvatixCallback callback;

    void setCallback(BelvatixSDK.BelvatixCallback callback) {
        this.callback = callback;
    }

    /**
     * Local creation is the same as local sign-in; the password is not used on this path.
     */
    void createLocalUser(Context context, String appKey, String password) {
        signInLocal(context, appKey, password);
    }

    /**
     * Failures reach the app as Response objects built from the exception: network failures
     * through onFailure, encryption failures through the catch, where the message comes from the
     * exception's cause.
     */
    void createUser(Context context, String appKey, long phoneNo, String password) {
        try {
            String encryptedPassword = PasswordUtils.encryptPassword(password);
            Logger.d("createUser : " + phoneNo);
            User user = new User();
            user.setPhoneNo(phoneNo);
            user.setPassword(encryptedPassword);
            user.setVerifyCode(82806102);
            user.setCreateTime(TimeUtil.getTimestamp(System.currentTimeMillis()));
            user.setRegisterTimezone(TimeZone.getDefault().getID());
            user.setNickname(context.getString(R.string.default_user_name));

            AuthorizationManager.getInstance(context).setAppKey(context, appKey);

            userRestServer.createUser(context, user, new ICallback<CreateUserResult>() {
                public void onResponse(CreateUserResult t, Response response) {
                    // The session is saved only for a successful response, but the callback gets
                    // the response either way, so the app also sees server errors.
                    if (response.isSuccessful()) {
                        CacheManager.getInstance().saveSession(context, t.getUserId(), t.getFamilyMemberId(), encryptedPassword);
                    }
                    if (callback != null) {
                        callback.createUser(response);
                    }
                }

                public void onFailure(Throwable e) {
                    if (callback != null) {
                        callback.createUser(new Response(e.getMessage(), e));
                    }
                }
            });
        } catch (BelvatixException e) {
            if (callback != null) {
                callback.createUser(new Response(e.getCause().getMessage(), e.getCause()));
            }
        }
    }

    /**
     * Nothing is stored or reported unless a callback is registered. With one, user id 1 and
     * family member id 1 are saved with an empty encrypt, which passes the positive user id check
     * in connect. The result goes to createUser with code 200, not to login.
     */
    void signInLocal(Context context, String appKey, String password) {
        if (callback != null) {
            AuthorizationManager.getInstance(context).setAppKey(context, appKey);
            CacheManager.getInstance().saveSession(context, 1, 1, "");
            callback.createUser(new Response(200, ""));
        }
    }

    void signIn(Context context, String appKey, long phoneNo, String password) {
        try {
            String encryptedPassword = PasswordUtils.encryptPassword(password);
            Logger.d("signIn : " + phoneNo);
            LoginRequest loginRequest = new LoginRequest(phoneNo, encryptedPassword);

            AuthorizationManager.getInstance(context).setAppKey(context, appKey);

            userRestServer.login(context, loginRequest, new ICallback<User>() {
                public void onResponse(User t, Response response) {
                    if (response.isSuccessful()) {
                        // The user's id and self member id become the session's user id and family
                        // member id.
                        CacheManager.getInstance().saveSession(context, t.getId(), t.getSelfMemberId(), encryptedPassword);
                    }
                    if (callback != null) {
                        callback.login(response);
                    }
                }

                public void onFailure(Throwable e) {
                    if (callback != null) {
                        callback.login(new Response(e.getMessage(), e));
                    }
                }
            });
        } catch (BelvatixException e) {
            if (callback != null) {
                callback.login(new Response(e.getCause().getMessage(), e.getCause()));
            }
        }
    }

    /**
     * Only clears cached state; BelvatixSDK.signOut also disconnects the device after calling
     * this.
     */
    void signOut(Context context) {
        Logger.d("signOut");
        CacheManager.getInstance().clearSession(context);
    }
}
