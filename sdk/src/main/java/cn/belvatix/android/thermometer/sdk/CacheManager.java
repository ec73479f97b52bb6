/*
 * Keeps the SDK's session and device cache: the user id and encrypt value go through
 * AuthorizationManager, while the family member id and device address live in a private
 * SharedPreferences file. A positive user id is what isLogin and BleDeviceManager.connect treat as
 * signed in.
 */
package cn.belvatix.android.thermometer.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.belvatix.android.thermometer.network.basic.AuthorizationManager;

class CacheManager {

    private static CacheManager instance = new CacheManager();

    static CacheManager getInstance() {
        return instance;
    }

    private CacheManager() {
    }

    void saveSession(Context context, int userId, int familyMemberId, String encrypt) {
        AuthorizationManager.getInstance(context).setUserId(context, userId);
        // An empty or null encrypt leaves any stored value untouched; this is how the local
        // sign-in saves its ids without one.
        if (!TextUtils.isEmpty(encrypt)) {
            AuthorizationManager.getInstance(context).setEncrypt(context, encrypt);
        }
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt(Key_FamilyId, familyMemberId);
        editor.apply();
    }

    /**
     * Clearing the address as well makes the next connect scan instead of reusing the previous
     * device.
     */
    void clearSession(Context context) {
        AuthorizationManager.getInstance(context).clear(context);
        clearAddress(context);
    }

    int getUserId(Context context) {
        return AuthorizationManager.getInstance(context).getUserId();
    }

    int getFamilyMemberId(Context context) {
        SharedPreferences preferences = getPreferences(context);
        // Returns 0 when no session has been saved.
        return preferences.getInt(Key_FamilyId, 0);
    }

    void saveAddress(Context context, String address) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(Key_Address, address);
        editor.apply();
    }

    private void clearAddress(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(Key_Address, "");
        editor.apply();
    }

    String getAddress(Context context) {
        SharedPreferences preferences = getPreferences(context);
        // Empty when never saved or after clearSession, which BleDeviceManager treats as needing a
        // scan.
        return preferences.getString(Key_Address, "");
    }

    private static final String Key_Address = "address";
    private static final String Key_FamilyId = "familyMemberId";

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("BelvatixCacheManager", Context.MODE_PRIVATE);
    }
}
