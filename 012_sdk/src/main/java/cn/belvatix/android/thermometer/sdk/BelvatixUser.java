/*
 * Creates accounts and signs users in against the user REST server, then stores the returned ids
 * and the hashed password in SessionStore, which the Bluetooth side checks before connecting. Both
 * flows hash the plain password first and set the app key on AuthorizationManager before sending
 * the request. Outcomes go to the shared callback: a hashing failure is reported synchronously,
 * server results asynchronously. Sign-out only clears the stored session.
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

class BelvatixUser {

    /**
     * The same instance is handed to BelvatixBluetooth by registerCallback; when it is null,
     * results are dropped.
     */
    private BelvatixSDK.BelvatixCallback callback;

    void setCallback(BelvatixSDK.BelvatixCallback callback) {
        this.callback = callback;
    }

    private final IUserRestServer userRestServer = new UserRestServerImpl();

    void createUser(final Context context, String appKey,
                    long username, String originPassword) {
        try {
            // If hashing throws a BelvatixException, the catch below reports false with its
            // message and no request is sent.
            final String password = PasswordUtils.encryptPassword(originPassword);
            Logger.d("createUser : " + username);

            User user = new User();
            user.setPhoneNo(username);
            user.setPassword(password);
            user.setVerifyCode(82806102);
            user.setCreateTime(TimeUtil.getTimestamp(System.currentTimeMillis()));
            user.setRegisterTimezone(TimeUtil.getTimeZoneIdFromGMT(TimeZone.getDefault()));
            user.setNickname(context.getString(R.string.default_user_name));
            // The app key is stored before the request is issued.
            AuthorizationManager.getInstance(context).setAppKey(context, appKey);
            userRestServer.createUser(context, user, new ICallback<CreateUserResult>() {

                @Override
                public void onResponse(CreateUserResult userObj, Response response) {
                    // The session is saved only on success, using the user id, the family member
                    // id and the hashed password; the callback gets the success flag and message
                    // either way.
                    if(response.isSuccessful()) {
                        SessionStore.getInstance().saveSession(context, userObj.getUserId(),
                                userObj.getFamilyMemberId(), password);
                    }
                    if(callback != null) callback.createUser(response.isSuccessful(), response.getMessage());
                }
                @Override
                public void onFailure(Throwable t) {
                    // Transport failures report false with the throwable's message.
                    if(callback != null) callback.createUser(false, t.getMessage());
                }
            });
        } catch (BelvatixException e) {
            if(callback != null) callback.createUser(false, e.getMessage());
        }
    }

    void signIn(final Context context, String appKey,
                long username, String originPassword) {
        try {
            final String password = PasswordUtils.encryptPassword(originPassword);
            Logger.d("signIn : " + username);

            LoginRequest loginRequest = new LoginRequest(username, password);
            AuthorizationManager.getInstance(context).setAppKey(context, appKey);
            userRestServer.login(context, loginRequest, new ICallback<User>() {
                @Override
                public void onResponse(User userObj, Response response) {
                    if(response.isSuccessful()) {
                        // Login stores the self member id, where createUser stores the family
                        // member id; either becomes the member id that temperature uploads use.
                        SessionStore.getInstance().saveSession(context, userObj.getId(),
                                userObj.getSelfMemberId(), password);
                    }
                    if(callback != null) callback.login(response.isSuccessful(), response.getMessage());
                }
                @Override
                public void onFailure(Throwable t) {
                    if(callback != null) callback.login(false, t.getMessage());
                }
            });
        } catch (BelvatixException e) {
            if(callback != null) callback.login(false, e.getMessage());
        }
    }

    void signOut(Context context) {
        Logger.d("signOut");
        // Only local session data is cleared here; no server call is made.
        SessionStore.getInstance().clearSession(context);
    }

}
