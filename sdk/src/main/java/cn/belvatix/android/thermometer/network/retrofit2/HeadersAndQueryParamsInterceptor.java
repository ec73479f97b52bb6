/*
 * OkHttp interceptor that adds credentials to every request from a snapshot of token, user id and
 * encrypt string taken at construction. When the encrypt string is non-empty, it signs the method
 * and path with HmacSHA1, together with a fixed date and content-type header set, and adds
 * authorization and date headers. Otherwise, if a token exists, it appends it as a query parameter
 * and adds an "OAuth2" authorization header. With neither, the request passes through unchanged.
 */
package cn.belvatix.android.thermometer.network.retrofit2;

import android.text.TextUtils;

import cn.belvatix.be.auth.DateUtils;
import cn.belvatix.be.auth.SignAlgorithm;
import cn.belvatix.be.auth.Signer;
import cn.belvatix.be.exception.BelvatixException;
import cn.belvatix.be.model.ServiceAccessToken;

import com.google.common.collect.LinkedListMultimap;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 每次请求，统一添加头、query 参数以及认证信息
 */
public class HeadersAndQueryParamsInterceptor implements Interceptor {
    /** ServiceAccessToken */
    private ServiceAccessToken serviceAccessToken;
    /** 用户ID */
    private int userId;
    /** 验证码加密串 */
    private String encrypt;

    /**
     * @param serviceAccessToken serviceAccessToken
     * @param userId             用户ID
     * @param encrypt            验证码加密串
     */
    public HeadersAndQueryParamsInterceptor(ServiceAccessToken serviceAccessToken, int userId, String encrypt) {
        // Values are fixed here; later changes to stored credentials reach requests only through a
        // new interceptor instance.
        this.serviceAccessToken = serviceAccessToken;
        this.userId = userId;
        this.encrypt = encrypt;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        HttpUrl originalHttpUrl = original.url();
        HttpUrl.Builder urlBuilder = originalHttpUrl.newBuilder();
        // query parameters
        if (TextUtils.isEmpty(encrypt) && serviceAccessToken != null) {
            // Added only in token mode; in signed mode the token is never sent even if present.
            urlBuilder.addQueryParameter("service_access_token", serviceAccessToken.getToken());
        }

        HttpUrl url = urlBuilder.build();
        // Request customization: add request headers
        Request.Builder requestBuilder = original.newBuilder().url(url);
        if (!TextUtils.isEmpty(encrypt)) {
            // Uses the rebuilt URL's path, which excludes the query string, so any added query
            // parameters are not part of the signature.
            Map<String, String> headers = getHeader(original.method(), userId, url.url().getPath(), encrypt);
            // getHeader returns an empty map, never null, when signing fails, so the request then
            // goes out with no authorization header.
            if (headers != null) {
                for (String key : headers.keySet()) {
                    requestBuilder.addHeader(key, headers.get(key));
                }
            }
        } else if (serviceAccessToken != null) {
            // The literal "OAuth2" header marks token mode; the token itself travels in the query
            // parameter added above.
            requestBuilder.addHeader("authorization", "OAuth2");
        }
        Request request = requestBuilder.build();
        return chain.proceed(request);
    }

    /**
     * 添加签名信息
     *
     * @param method  Http method
     * @param userId  用户ID
     * @param url     Request URL
     * @param encrypt 验证码加密串
     * @return Request header
     */
    private Map<String, String> getHeader(String method, int userId, String url, String encrypt) {
        // Stays empty if any step below throws, because the puts come after the signature is
        // computed.
        Map<String, String> map = new HashMap<>();

        LinkedListMultimap<String, String> linkedListMultimap = LinkedListMultimap.create();
        // The same date string is signed and sent in the date header, so the server can recompute
        // the signature from the request.
        String dateString = DateUtils.getGMTDatetime(new Date());
        linkedListMultimap.put("date", dateString);
        // Content-type is part of the signed header set but is not added to the request by this
        // interceptor.
        linkedListMultimap.put("content-type", "application/json; charset=utf-8");

        try {
            // Drops the first three characters of the path, for example "/v1/users" becomes
            // "/users" before it is signed.
            url = url.substring(3, url.length());
            String signature = Signer.signToBase64(method, new URI(url), linkedListMultimap, encrypt, SignAlgorithm.HmacSHA1);
            // Header form: "Belvatix-V1:<userId>:<base64 signature>", e.g. "Belvatix-V1:42:abc=".
            map.put("authorization", "Belvatix-V1" + ":" + userId + ":" + signature);
            // Replaces any date header OkHttp might otherwise send, so the sent date matches the
            // signed one.
            map.put("date", dateString);
        } catch (BelvatixException | URISyntaxException | NoSuchMethodError | NullPointerException e) {
            // Failures are only printed; the request still proceeds, unsigned.
            e.printStackTrace();
        }
        return map;
    }
}
