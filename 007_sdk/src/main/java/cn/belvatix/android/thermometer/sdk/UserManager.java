/*
 * Thin bridge from the SDK to UserBusinessManager: createUser and login start asynchronous calls
 * and pass each result to the registered BelvatixCallback as success plus msg.toString(). logout
 * reports nothing back. A result that arrives while no callback is set is dropped.
 */
package cn.belvatix.android.thermometer.sdk;

import android.content.Context;
import android.util.Log;

import cn.belvatix.android.thermometer.user.controller.UserBusinessManager;

import com.basic.util.Callback;

class UserManager {

    private BelvatixSDK.BelvatixCallback callback;

    void setCallback(BelvatixSDK.BelvatixCallback callback) {
        this.callback = callback;
    }

    void createUser(Context context, long userId, String password) {
        Log.d(BelvatixSDK.TAG, "createUser : " + userId);
        // The fixed number and the two nulls are passed to register unchanged; only userId and
        // password come from the caller.
        UserBusinessManager.getInstance().register(context, userId, password, 20160828, null, null, new Callback() {
            @Override
            public void doCallback(Boolean success, Object msg) {
                if (callback != null) {
                    callback.createUser(success, msg.toString());
                }
            }
        });
    }

    void login(Context context, long userId, String password) {
        Log.d(BelvatixSDK.TAG, "login : " + userId);
        // The third argument is always an empty string; the result comes back through doCallback.
        UserBusinessManager.getInstance().login(context, userId, "", password, new Callback() {
            @Override
            public void doCallback(Boolean success, Object msg) {
                if (callback != null) {
                    callback.login(success, msg.toString());
                }
            }
        });
    }

    /**
     * Gives no result and does not disconnect Bluetooth.
     */
    void logout(Context context) {
        Log.d(BelvatixSDK.TAG, "logout");
        UserBusinessManager.getInstance().logout(context);
    }
}
