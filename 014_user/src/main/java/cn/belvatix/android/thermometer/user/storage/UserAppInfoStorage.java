/*
 * Keeps one UserAppInfo in memory and mirrors it as JSON in the private preferences file
 * "appUserInfo". It follows the same pattern as DoctorStorage, with one difference: when nothing
 * is stored, getUserAppInfo builds a default from the current user id and the network app flag,
 * and does not cache it. updateUserAppInfo merges non-empty values into the cached or default
 * record and saves it. cloneUserAppInfo makes a separate copy field by field.
 */
package cn.belvatix.android.thermometer.user.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.belvatix.android.thermometer.network.basic.BelvatixNetwork;
import cn.belvatix.android.thermometer.user.controller.UserBusinessManager;
import cn.belvatix.be.model.UserAppInfo;

import com.google.gson.Gson;

public class UserAppInfoStorage {

    private static UserAppInfo singleInfo = null;
    private static Gson gson = new Gson();
    private static final String APP_INFO = "appUserInfo";

    /**
     * 保存app端的user的信息
     *
     * @param userAppInfo
     */
    public static void saveUserAppInfo(Context context, UserAppInfo userAppInfo) {

        // The passed object itself is cached, not a copy.
        singleInfo = userAppInfo;

        SharedPreferences sharedPreferences = context.getSharedPreferences(APP_INFO, Context.MODE_PRIVATE);
        String userAppInfoString = gson.toJson(userAppInfo);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(APP_INFO, userAppInfoString);

        editor.commit();
    }

    /**
     * 获取app端存放的user的信息
     *
     * @return
     */
    public static UserAppInfo getUserAppInfo(Context context) {

        if (singleInfo == null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(APP_INFO, Context.MODE_PRIVATE);
            String userAppInfoString = sharedPreferences.getString(APP_INFO, null);

            singleInfo = gson.fromJson(userAppInfoString, UserAppInfo.class);
        }

        // The default is not assigned to singleInfo. Each call builds a new one from the user id
        // current at that moment, and edits to it are lost unless it is saved.
        if (singleInfo == null) {
            UserAppInfo userAppInfo = new UserAppInfo();
            userAppInfo.setUserId(UserBusinessManager.getInstance().getUserId());
            userAppInfo.setAppFlag(BelvatixNetwork.getAppFlag().getValue());
            return userAppInfo;
        }

        return singleInfo;
    }

    /**
     * 更新设备信息，更新本地的
     *
     * @param context
     * @param newInfo
     */
    public static void updateUserAppInfo(Context context, UserAppInfo newInfo) {

        if (singleInfo == null) {
            // After this call singleInfo holds either the stored record or a new default. Saving
            // at the end therefore persists the default too.
            singleInfo = getUserAppInfo(context);
        }

        // Zero or empty counts as "unchanged", and only id, userId, appFlag and the four account
        // id strings are merged. appVersion, phoneType, phoneOSVersion and carrier keep their
        // current values even when newInfo has them.
        if (newInfo.getId() != 0) {
            singleInfo.setId(newInfo.getId());
        }

        if (newInfo.getUserId() != 0) {
            singleInfo.setUserId(newInfo.getUserId());
        }

        if (newInfo.getAppFlag() != 0) {
            singleInfo.setAppFlag(newInfo.getAppFlag());
        }
        if (!TextUtils.isEmpty(newInfo.getLcId())) {
            singleInfo.setLcId(newInfo.getLcId());
        }
        if (!TextUtils.isEmpty(newInfo.getPhoneId())) {
            singleInfo.setPhoneId(newInfo.getPhoneId());
        }
        if (!TextUtils.isEmpty(newInfo.getWeixinId())) {
            singleInfo.setWeixinId(newInfo.getWeixinId());
        }
        if (!TextUtils.isEmpty(newInfo.getWeiboId())) {
            singleInfo.setWeiboId(newInfo.getWeiboId());
        }
        if (!TextUtils.isEmpty(newInfo.getQqId())) {
            singleInfo.setQqId(newInfo.getQqId());
        }

        saveUserAppInfo(context, singleInfo);

    }

    /**
     * 清除app信息
     *
     * @param context
     */
    public static void clearUserAppInfo(Context context) {
        singleInfo = null;
        SharedPreferences sharedPreferences = context.getSharedPreferences(APP_INFO, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Clearing writes an empty string rather than removing the key.
        editor.putString(APP_INFO, "");

        editor.commit();
    }


    /**
     * 克隆UserAppInfo
     *
     * @param userAppInfo
     * @return
     */
    public static UserAppInfo cloneUserAppInfo(UserAppInfo userAppInfo) {
        // Copies all twelve fields into a new object. Changing the copy does not change the cached
        // singleInfo, even when that is what was passed in.
        UserAppInfo newApp = new UserAppInfo();
        newApp.setId(userAppInfo.getId());
        newApp.setUserId(userAppInfo.getUserId());
        newApp.setAppFlag(userAppInfo.getAppFlag());
        newApp.setLcId(userAppInfo.getLcId());
        newApp.setPhoneId(userAppInfo.getPhoneId());
        newApp.setWeixinId(userAppInfo.getWeixinId());
        newApp.setWeiboId(userAppInfo.getWeiboId());
        newApp.setQqId(userAppInfo.getQqId());
        newApp.setAppVersion(userAppInfo.getAppVersion());
        newApp.setPhoneType(userAppInfo.getPhoneType());
        newApp.setPhoneOSVersion(userAppInfo.getPhoneOSVersion());
        newApp.setCarrier(userAppInfo.getCarrier());
        return newApp;

    }




}
