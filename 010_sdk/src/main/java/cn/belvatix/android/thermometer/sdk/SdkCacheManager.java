/*
 * A single shared cache over a private SharedPreferences file holds the device address and the
 * family member id. The user id is read from the authorization manager instead.
 */
package cn.belvatix.android.thermometer.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import cn.belvatix.android.thermometer.network.basic.AuthorizationManager;
import cn.belvatix.android.thermometer.user.storage.UserStorage;

class SdkCacheManager {
    private static SdkCacheManager instance = new SdkCacheManager();
    private final UserStorage userStorage = new UserStorage();

    static SdkCacheManager getInstance() {
        return instance;
    }

    private SdkCacheManager() { }

    int getUserId(Context context) {
        return AuthorizationManager.getInstance(context).getUserId();
    }

    int getFamilyMemberId(Context context) {
        // Returns 0 when no family member id was ever stored.
        return getPreferences(context).getInt("familyMemberId", 0);
    }

    void saveAddress(Context context, String address) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("address", address);
        // apply writes to disk asynchronously, but getAddress sees the new value at once.
        editor.apply();
    }

    String getAddress(Context context) {
        // Returns an empty string when no address has been saved.
        return getPreferences(context).getString("address", "");
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("BelvatixCacheManager", Context.MODE_PRIVATE);
    }
}
