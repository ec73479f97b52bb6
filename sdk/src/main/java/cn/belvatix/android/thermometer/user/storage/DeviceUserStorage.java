/*
 * Stores one boolean in the private preferences file "deviceFlag", under a key of the same name.
 * isDeviceUser returns false until a value has been saved.
 */
package cn.belvatix.android.thermometer.user.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class DeviceUserStorage {
    private static Gson gson = new Gson();
    private static final String DEVICE_FLAG = "deviceFlag";

    public static void saveIsDeviceUser(Context context, boolean isDeviceUser) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(DEVICE_FLAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(DEVICE_FLAG, isDeviceUser);
        // apply writes to disk in the background, unlike the commit calls in the other stores. The
        // new value is still visible to isDeviceUser right away through the in-memory preferences.
        editor.apply();
    }

    public static boolean isDeviceUser(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(DEVICE_FLAG, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(DEVICE_FLAG, false);
    }
}
