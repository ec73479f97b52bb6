package cn.belvatix.android.thermometer.network.basic;

import java.io.IOException;

/**
 * 同步响应、异步请求的封装
 *
 * @param <T> 响应结果的具体类型
 */
public interface ICall<T> {

    /**
     * 同步执行请求
     *
     * @return 响应结果封装类
     * @throws IOException 异常
     */
    Response execute() throws IOException;

    /**
     * 异步执行请求
     *
     * @param callback 响应及失败回调
     */
    void enqueue(ICallback<T> callback);

    /**
     * 判断是否执行过
     *
     * @return true - 执行过 false - 未执行
     */
    boolean isExecuted();

    /**
     * 取消执行
     */
    void cancel();

    /**
     * 判断是否取消
     *
     * @return true - 被取消 false - 未被取消
     */
    boolean isCanceled();
}
