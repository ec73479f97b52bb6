/*
 * Holds login and pairing state in one process-wide instance. The user id and password go through
 * UserStorage and are read back through AuthorizationManager. The family member id and the device
 * address are kept in a private SharedPreferences file. BleManager and UserManager both read and
 * write through this instance.
 */
package cn.belvatix.android.thermometer.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import cn.belvatix.android.thermometer.network.basic.AuthorizationManager;
import cn.belvatix.android.thermometer.user.storage.UserStorage;

class CacheManager {

    private static CacheManager instance = new CacheManager();

    static CacheManager getInstance() {
        return instance;
    }
    private CacheManager() {
    }

    private final UserStorage userStorage = new UserStorage();

    /**
     * 缓存登录状态
     * @param context context
     */
    void saveLogin(Context context, int userId, int familyMemberId, String password) {
        userStorage.saveAuthorization(context,null, userId, password);
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // apply writes to disk in the background, but reads in the same process see the new value
        // at once.
        editor.putInt("familyMemberId", familyMemberId);
        editor.apply();
    }

    /**
     * 清除登录状态
     * @param context context
     */
    void logout(Context context) {
        userStorage.clearAuthorization(context);
        // Logging out also forgets the paired device, so the next connect scans to pair instead of
        // reconnecting; the family member id is not cleared.
        clearAddress(context);
    }

    /**
     * Read from AuthorizationManager, not from these preferences; callers treat any value above 0
     * as signed in.
     */
    int getUserId(Context context) {
        return AuthorizationManager.getInstance(context).getUserId();
    }

    int getFamilyMemberId(Context context) {
        return getPreferences(context).getInt("familyMemberId", 0);
    }

    void saveAddress(Context context, String address) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("address", address);
        editor.apply();
    }

    void clearAddress(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // The address is overwritten with an empty string rather than removed; getAddress returns
        // the same empty default in both cases, and callers test it with TextUtils.isEmpty.
        editor.putString("address", "");
        editor.apply();
    }

    String getAddress(Context context) {
        return getPreferences(context).getString("address", "");
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("BelvatixCacheManager", Context.MODE_PRIVATE);
    }
}
