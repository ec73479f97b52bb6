/*
 * Wraps the cause of a request that got no HTTP answer.
 */
package cn.belvatix.android.thermometer.network.exceptions;

/**
 * 网络请求失败（无 HTTP 响应）
 */
public class NetworkException extends Exception {

    public NetworkException(Throwable cause) {
        super(cause);
    }
}
