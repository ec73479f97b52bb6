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
     * @param clazz        Retrofit service interface
     * @param url          请求的 url
     * @param methodName   接口方法名（例如："getHabit"）
     * @param args         请求的参数
     * @param <T>          响应对象
     * @return T 的封装体
     * @throws Throwable 处理异常
     */
    <T> ICall<T> generateCall(Context context, Class clazz, String url, String methodName, Object... args) throws Throwable;

}
