/*
 * Turns a Volley error into a user-facing message. Timeouts and network or connection failures map
 * straight to localized strings. Anything else is treated as a server reply. Its body is first
 * parsed as BelvatixError and mapped through ErrorCode, and if that yields nothing the HTTP status
 * chooses a fallback.
 */
package cn.belvatix.android.thermometer.network.volley;

import android.content.Context;
import android.text.TextUtils;

import cn.belvatix.android.thermometer.network.R;
import cn.belvatix.android.thermometer.network.basic.impl.ErrorCode;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.orhanobut.logger.Logger;

public class VolleyErrorHelper {

    public static final short STATE_400 = 400;
    public static final short STATE_409 = 409;
    public static final short STATE_403 = 403;
    public static final short STATE_404 = 404;
    public static final short STATE_500 = 500;
    public static final short STATE_415 = 415;

    public static final String BAD_REQUEST = "BAD_REQUEST";
    private static final Gson gson = new Gson();

    /**
     * The order matters: timeout is tested before the network check, and every other error type
     * falls through to the server-reply path.
     */
    public static String getMessage(Object error, Context context) {
        if (error instanceof TimeoutError) {
            return context.getString(R.string.time_out_error);
        } else if (isNetworkProblem(error)) {
            return context.getString(R.string.network_error);
        }

        return handleServerError(error, context);
    }

    private static boolean isNetworkProblem(Object error) {
        return (error instanceof NetworkError) || (error instanceof NoConnectionError);
    }

    private static boolean isServerProblem(Object error) {
        return (error instanceof ServerError) || (error instanceof AuthFailureError);
    }

    private static String handleServerError(Object err, Context context) {
        VolleyError error = (VolleyError) err;

        Logger.d("detailMessage : " + error.getMessage());

        NetworkResponse response = error.networkResponse;

        // The body is decoded with the charset taken from the response headers. A parse failure or
        // an empty ErrorCode message falls through to the status-code switch instead of returning.
        if (response != null && response.data != null && response.data.length > 0) {
            try {
                String data = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

                Logger.d("Volley Response : " + data);
                if (!TextUtils.isEmpty(data)) {
                    BelvatixError belvatixError = gson.fromJson(data, BelvatixError.class);
                    if (belvatixError != null) {
                        String msg = ErrorCode.getInstance(context).getMessage(belvatixError.getErrorCode());
                        if (!TextUtils.isEmpty(msg)) {
                            return msg;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 400 and 415 return the untranslated BAD_REQUEST constant. 500 and 403 return localized
        // strings. Any other status, for example 404 with no usable body, reaches the generic
        // status_code_null message, as does a missing response.
        if (response != null) {

            switch (response.statusCode) {
                case STATE_400:
                case STATE_415:
                    return BAD_REQUEST;
                case STATE_500:
                    return context.getString(R.string.status_code_500);

                case STATE_403:
                    return context.getString(R.string.login_timeout);
            }
        }

        return context.getString(R.string.status_code_null);
    }
}
