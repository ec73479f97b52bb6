package cn.belvatix.android.thermometer.network.basic;

import android.content.Context;

/**
 * HTTP 响应和异步回调的封装
 */
public interface IGenerator {

    /**
     * 封装网络请求的 HTTP 响应和异步回调。
     *
     * @param context      app context
     * @param responseType response class
     * @param url          请求的 url
     * @param method       请求的方法（例如："GET"）
     * @param args         请求的参数
     * @param <T>          响应对象
     * @return T 的封装体
     * @throws Throwable 处理异常
     */
    <T> ICall<T> generateCall(Context context, Class responseType, String url, String method, Object... args) throws Throwable;

}
