package cn.belvatix.android.thermometer.network.basic;

import java.util.Map;

/**
 * The HTTP request behind a {@link Response}, as the transport sent it.
 */
public class Request {
    /** 请求的 url */
    public final String url;
    /** 请求的方法（例如："GET"） */
    public final String method;
    /** 请求头 */
    public final Map<String, String> headers;
    /** 请求体 */
    public final String body;
    /** 请求的标记 */
    public final Object tag;

    public Request(String url, String method, Map<String, String> headers, String body, Object tag) {
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.body = body;
        this.tag = tag;
    }
}
