package cn.belvatix.android.thermometer.network.basic;

import java.util.Map;

/**
 * 封装的 HTTP 响应。A request that never got an HTTP answer carries code 0.
 */
public class Response {
    /** 请求 */
    private Request request;
    /** HTTP 响应码 */
    private final int code;
    /** 响应描述 */
    private String message;
    /** 响应头 */
    private Map<String, String> headers;
    /** 响应体 */
    private String body;
    /** 发出请求的时间（毫秒） */
    private long sentRequestAtMillis;
    /** 收到响应的时间（毫秒） */
    private long receivedResponseAtMillis;

    public Response(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * 失败的响应
     *
     * @param message   失败描述
     * @param throwable 失败原因
     */
    public Response(String message, Throwable throwable) {
        this(0, message);
    }

    public Response(Request request, int code, String message, Map<String, String> headers, String body,
                    long sentRequestAtMillis, long receivedResponseAtMillis) {
        this(code, message);
        this.request = request;
        this.headers = headers;
        this.body = body;
        this.sentRequestAtMillis = sentRequestAtMillis;
        this.receivedResponseAtMillis = receivedResponseAtMillis;
    }

    /**
     * @return true - 响应码在 [200, 300) 之间
     */
    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getBody() {
        return body;
    }
}
