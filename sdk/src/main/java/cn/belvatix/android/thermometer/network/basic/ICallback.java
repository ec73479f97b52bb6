package cn.belvatix.android.thermometer.network.basic;

/**
 * 异步网络请求结果的回调接口
 *
 * @param <T> 响应的业务逻辑对象
 */
public interface ICallback<T> {
    /**
     * response 回调
     *
     * @param t        响应对象
     * @param response 封装的 HTTP 响应
     */
    void onResponse(T t, Response response);

    /**
     * 失败回调
     *
     * @param throwable 异常捕获
     */
    void onFailure(Throwable throwable);
}
