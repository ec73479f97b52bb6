/*
 * Passes account registration, login and logout to UserBusinessManager and relays their
 * asynchronous results to the registered BelvatixCallback. The success flag is forwarded with
 * obj.toString() as the description. Logout reports nothing back.
 */
package cn.belvatix.android.thermometer.sdk;

import android.content.Context;
import android.util.Log;

import cn.belvatix.android.thermometer.user.controller.UserBusinessManager;

import com.basic.util.Callback;

class SdkUserController {

    private BelvatixSDK.BelvatixCallback callback;

    void setCallback(BelvatixSDK.BelvatixCallback callback) {
        this.callback = callback;
    }

    void createUser(Context context, long userId, String email) {

        Log.d(BelvatixSDK.TAG, "createUser : " + userId + ", " + email);

        // Registers with the user id and email, the fixed number shown and two null arguments. The
        // result arrives later on the Callback.
        UserBusinessManager.getInstance().register(context, userId, email, 20160828, null, null, new Callback() {
            @Override
            public void doCallback(Boolean isSuccess, Object obj) {
                if (callback != null) {
                    callback.createUser(isSuccess, obj.toString());
                }
            }
        });

    }

    void login(Context context, long userId, String email) {

        Log.d(BelvatixSDK.TAG, "login : " + userId + "," + email);

        // Login passes an empty string as its third argument. The outcome is reported the same way
        // as registration.
        UserBusinessManager.getInstance().login(context, userId, "", email, new Callback() {
            @Override
            public void doCallback(Boolean isSuccess, Object obj) {
                if (callback != null) {
                    callback.login(isSuccess, obj.toString());
                }
            }
        });
    }

    void logout(Context context) {

        Log.d(BelvatixSDK.TAG, "logout");

        // Runs synchronously with no result. After it, connect throws again if the user id drops
        // to zero or below.
        UserBusinessManager.getInstance().logout(context);

    }
}
