/*
 * Maps numeric response codes to localized messages. The business codes in the 10000 range and a
 * few HTTP statuses are each mapped to a string resource. The map is static and is filled once,
 * inside a double-checked lock, on the first getInstance call. The volatile instance is assigned
 * only after every entry is in place, so a thread that sees a non-null instance also sees the full
 * map. getMessage is then a plain lookup.
 */
package cn.belvatix.android.thermometer.network.basic.impl;

import android.content.Context;

import cn.belvatix.android.thermometer.network.R;
import cn.belvatix.android.thermometer.network.basic.IErrorCode;

import java.util.HashMap;
import java.util.Map;

/**
 * 响应码与提示信息的对应
 */
public class ErrorCode implements IErrorCode {
    /** 响应 map 缓存 */
    private static final Map<Integer, String> map = new HashMap<>();
    /** 单例 **/
    private static volatile ErrorCode ourInstance;

    /**
     * 单例
     *
     * @param context Context
     * @return ErrorCode
     */
    public static ErrorCode getInstance(Context context) {
        // The first check skips locking once the instance exists; the second check, inside the
        // lock, keeps two racing first callers from filling the map twice.
        if (ourInstance == null) {
            synchronized (ErrorCode.class) {
                if (ourInstance == null) {
                    // The context is used only here, to resolve strings in its current locale;
                    // contexts passed to later calls are ignored, so the language is fixed at the
                    // first call.
                    map.put(10001, context.getString(R.string.code_internal_server_error));
                    map.put(10002, context.getString(R.string.code_database_error));
                    map.put(10003, context.getString(R.string.code_user_not_exist));
                    map.put(10004, context.getString(R.string.code_family_member_not_exist));
                    map.put(10005, context.getString(R.string.code_request_timeout));
                    map.put(10006, context.getString(R.string.code_invalid_request));
                    map.put(10007, context.getString(R.string.code_permission_denied));
                    map.put(10008, context.getString(R.string.code_signature_not_match));
                    map.put(10009, context.getString(R.string.code_user_exist));
                    map.put(10010, context.getString(R.string.code_verify_oauth_access_token_failed));
                    map.put(10011, context.getString(R.string.code_invalid_oauth_parameters));
                    map.put(10012, context.getString(R.string.code_firmware_info_not_found));
                    map.put(10013, context.getString(R.string.code_app_package_info_not_found));
                    map.put(10014, context.getString(R.string.code_invalid_temperature_type));
                    map.put(10015, context.getString(R.string.code_password_error));
                    map.put(10016, context.getString(R.string.code_invalid_request_uri));
                    map.put(10017, context.getString(R.string.code_invalid_request_header));
                    map.put(10018, context.getString(R.string.code_request_time_too_skewed));
                    map.put(10019, context.getString(R.string.code_invalid_email_address));
                    map.put(10020, context.getString(R.string.code_invalid_verify_code));
                    map.put(10021, context.getString(R.string.code_email_address_not_verified));
                    map.put(10022, context.getString(R.string.code_avatar_not_found));
                    map.put(10023, context.getString(R.string.code_verify_code_expired));
                    map.put(10024, context.getString(R.string.code_daily_limit));
                    map.put(10027, context.getString(R.string.code_sms_too_fregquent));

                    // 400 and 415 share one message, so getMessage(415) returns the same text as
                    // getMessage(400).
                    map.put(400, context.getString(R.string.bad_request));
                    map.put(415, context.getString(R.string.bad_request));

                    map.put(403, context.getString(R.string.permission_denied));
                    map.put(500, context.getString(R.string.server_internal_error));
                    // Published only once the map is full.
                    ourInstance = new ErrorCode();
                }
            }
        }
        // After initialization this returns the same object without locking; on first use it
        // returns the instance published inside the lock.
        return ourInstance;
    }

    private ErrorCode() {
    }

    @Override
    public String getMessage(int code) {
        // Returns null for any code not registered above, for example 404 or 10025, so callers
        // must handle a missing message.
        return map.get(code);
    }
}
