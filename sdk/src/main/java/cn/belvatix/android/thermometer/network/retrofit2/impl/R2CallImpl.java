/*
 * Adapts a Retrofit call to the SDK's ICall contract. Each Retrofit response becomes the SDK's own
 * Response, carrying the request details, headers, body text and send and receive times. Both the
 * blocking execute and the async enqueue build that result through generateResponse. Cancel and
 * the state queries go straight to the wrapped call, and the Context is only used to look up
 * localized error messages.
 */
package cn.belvatix.android.thermometer.network.retrofit2.impl;

import android.content.Context;
import android.text.TextUtils;

import cn.belvatix.android.thermometer.network.basic.BelvatixNetwork;
import cn.belvatix.android.thermometer.network.basic.ICall;
import cn.belvatix.android.thermometer.network.basic.ICallback;
import cn.belvatix.android.thermometer.network.basic.Request;
import cn.belvatix.android.thermometer.network.basic.Response;
import cn.belvatix.android.thermometer.network.basic.impl.ErrorCode;
import cn.belvatix.android.thermometer.network.exceptions.NetworkException;
import cn.belvatix.android.thermometer.network.volley.BelvatixError;

import com.google.gson.Gson;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;

class R2CallImpl<T> implements ICall<T> {

    private Call<T> call;
    private Context context;
    /**
     * Used both to turn a decoded success body back into JSON text and to parse error bodies as
     * BelvatixError.
     */
    private final Gson gson = new Gson();

    R2CallImpl(Context context, Call<T> call) {
        this.call = call;
        this.context = context;
    }

    @Override
    public Response execute() throws IOException {
        // A Retrofit call runs only once, so a second execute or enqueue on the same wrapper
        // throws; isExecuted lets callers check first.
        retrofit2.Response response = call.execute();
        return generateResponse(response);
    }

    @Override
    public void enqueue(final ICallback<T> callback) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, retrofit2.Response<T> response) {
                // Retrofit routes every HTTP reply here, including 4xx and 5xx, and in those cases
                // response.body() is null. Callers must check the wrapped Response, not just the
                // typed body.
                callback.onResponse(response.body(), generateResponse(response));
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                // Reached only when no HTTP reply arrived, such as a connection failure or a
                // cancelled call. The request is logged, then the cause is handed on wrapped in
                // NetworkException.
                Logger.e(call.request().toString() + "\n" + t.toString());
                callback.onFailure(new NetworkException(t));
            }
        });
    }

    @Override
    public boolean isExecuted() {
        return call.isExecuted();
    }

    @Override
    public void cancel() {
        call.cancel();
    }

    @Override
    public boolean isCanceled() {
        return call.isCanceled();
    }

    private Response generateResponse(retrofit2.Response response) {
        Request request = generateRequest(response.raw().request());
        Map<String, String> headers = new HashMap<>();
        // OkHttp's Headers.get returns the last value for a name, so repeated headers collapse to
        // one entry.
        for (String name : response.headers().names()) {
            headers.put(name, response.headers().get(name));
        }
        String body = null;
        // A decoded success body wins and is re-serialized to JSON. Otherwise the error body is
        // read as raw text, which consumes its stream. If that read fails, body stays null.
        if (response.body() != null) {
            body = gson.toJson(response.body());
        } else if (response.errorBody() != null) {
            try {
                body = response.errorBody().string();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        boolean showLogs = BelvatixNetwork.getInstance().isShowLogs();
        // Failed responses log only the raw status line at error level. Successful ones also
        // pretty-print the JSON body.
        if (showLogs && !response.isSuccessful()) {
            Logger.e(response.raw().toString());
        } else if (showLogs) {

            Logger.i(response.raw().toString());
            Logger.json(body);
        }
        Response resp = new Response(request, response.code(), response.message(), headers, body, response.raw().sentRequestAtMillis(), response.raw().receivedResponseAtMillis());
        // On failure the message is replaced with a localized one when the body parses as
        // BelvatixError and its error code has a non-empty message; otherwise the HTTP message
        // stays.
        if (!response.isSuccessful()) {
            // Any parse or lookup exception is caught, so a non-JSON error body never breaks
            // building the response.
            try {
                BelvatixError belvatixError = gson.fromJson(resp.getBody(), BelvatixError.class);
                if (belvatixError != null) {
                    String msg = ErrorCode.getInstance(context).getMessage(belvatixError.getErrorCode());
                    if (!TextUtils.isEmpty(msg)) {
                        resp.setMessage(msg);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return resp;
    }

    /**
     * Copies URL, method, headers and tag from the OkHttp request. The body field holds the
     * request body's toString() text, or null when there is no body, as with a GET.
     */
    private Request generateRequest(okhttp3.Request request) {
        Map<String, String> headers = new HashMap<>();
        for (String name : request.headers().names()) {
            headers.put(name, request.headers().get(name));
        }
        String body = null;
        if (request.body() != null) {
            body = request.body().toString();
        }
        return new Request(request.url().toString(), request.method(), headers, body, request.tag());
    }

}
