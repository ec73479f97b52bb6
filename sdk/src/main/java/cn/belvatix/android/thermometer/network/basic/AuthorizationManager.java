/*
 * Keeps the signed-in user's credentials (service access token, user id, verification-code encrypt
 * string and app key) in static fields, mirrored to the private preferences file
 * "AuthorizationData". The first getInstance call loads the file into the statics. Each setter
 * writes the file and then updates the matching static. The getters read only the statics, so
 * getInstance must be called before them or they return the defaults (null, 0, null).
 */
package cn.belvatix.android.thermometer.network.basic;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.belvatix.be.model.ServiceAccessToken;

import com.google.gson.Gson;

/**
 * 维护用户的认证信息
 */
public class AuthorizationManager {
    /** 单例 */
    private static AuthorizationManager instance = new AuthorizationManager();
    /** json 解析 */
    private final static Gson gson = new Gson();

    /** ServiceAccessToken */
    private static ServiceAccessToken serviceAccessToken;
    /** 用户ID */
    private static int userId;
    /** 验证码加密串 */
    private static String encrypt;
    /** 应用的 app key */
    private static String appKey;

    /** 是否被初始化 */
    private static boolean isInit = false;

    /**
     * Private so the eagerly created instance is the only one; callers reach it through
     * getInstance.
     */
    private AuthorizationManager() {
    }

    /**
     * Every read and write goes through this one file name, so the keys used in getInstance and
     * the setters must match exactly.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("AuthorizationData", Context.MODE_PRIVATE);
    }

    /**
     * 单例
     *
     * @param context Context
     * @return 认证管理器控制器
     */
    public static AuthorizationManager getInstance(Context context) {
        // Only the first call reads the file; later calls ignore their context and return the
        // values already held in memory.
        if (!isInit) {
            SharedPreferences sharedPreferences = getSharedPreferences(context);

            userId = sharedPreferences.getInt("userId", 0);
            encrypt = sharedPreferences.getString("encrypt", "");
            appKey = sharedPreferences.getString("appKey", "");
            // The token is stored as Gson JSON, and an empty string means no token, so
            // serviceAccessToken stays null in that case.
            String token = sharedPreferences.getString("serviceAccessToken", "");
            if (!TextUtils.isEmpty(token)) {
                serviceAccessToken = gson.fromJson(token, ServiceAccessToken.class);
            }
            isInit = true;
        }
        return instance;
    }

    /**
     * 设置数据
     *
     * @param context           Context
     * @param serviceAccessToken serviceAccessToken
     * @param userId            用户ID
     * @param encrypt           验证码加密串
     */
    public void setData(Context context, ServiceAccessToken serviceAccessToken, int userId, String encrypt) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        // A null token is saved as an empty string, which getInstance later reads back as null, so
        // null round-trips through the file.
        editor.putString("serviceAccessToken", serviceAccessToken == null ? "" : gson.toJson(serviceAccessToken));
        editor.putInt("userId", userId);
        editor.putString("encrypt", encrypt);
        // apply updates the in-memory preferences at once but writes to disk asynchronously.
        editor.apply();

        AuthorizationManager.serviceAccessToken = serviceAccessToken;
        AuthorizationManager.userId = userId;
        AuthorizationManager.encrypt = encrypt;
    }

    /**
     * 清空数据
     *
     * @param context Context
     */
    public void clear(Context context) {
        // Only the token, user id and encrypt string are reset; appKey keeps its value both in
        // memory and in the file.
        serviceAccessToken = null;
        userId = 0;
        encrypt = "";

        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        // The token was just set to null, so this always stores an empty string.
        editor.putString("serviceAccessToken", serviceAccessToken == null ? "" : gson.toJson(serviceAccessToken));
        editor.putInt("userId", userId);
        editor.putString("encrypt", encrypt);
        editor.apply();
    }

    /**
     * 获取 serviceAccessToken
     *
     * @return ServiceAccessToken
     */
    public ServiceAccessToken getServiceAccessToken() {
        // Returns null when no token was stored, after clear, or before getInstance has loaded the
        // file.
        return serviceAccessToken;
    }

    /**
     * 设置 serviceAccessToken
     *
     * @param context           Context
     * @param serviceAccessToken serviceAccessToken
     */
    public void setServiceAccessToken(Context context, ServiceAccessToken serviceAccessToken) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString("serviceAccessToken", serviceAccessToken == null ? "" : gson.toJson(serviceAccessToken));
        editor.apply();

        AuthorizationManager.serviceAccessToken = serviceAccessToken;
    }

    /**
     * 设置用户ID
     *
     * @param context Context
     * @param userId  用户ID
     */
    public void setUserId(Context context, int userId) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt("userId", userId);
        editor.apply();

        AuthorizationManager.userId = userId;
    }

    /**
     * 设置验证码加密串
     *
     * @param context Context
     * @param encrypt 验证码加密串
     */
    public void setEncrypt(Context context, String encrypt) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString("encrypt", encrypt);
        editor.apply();

        AuthorizationManager.encrypt = encrypt;
    }

    /**
     * 设置应用的 app key
     *
     * @param context Context
     * @param appKey  app key
     */
    public void setAppKey(Context context, String appKey) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString("appKey", appKey);
        editor.apply();

        AuthorizationManager.appKey = appKey;
    }

    /**
     * 获取用户ID
     *
     * @return 用户ID
     */
    public int getUserId() {
        return userId;
    }

    /**
     * 获取验证码加密串
     *
     * @return 验证码加密串
     */
    public String getEncrypt() {
        return encrypt;
    }
}
