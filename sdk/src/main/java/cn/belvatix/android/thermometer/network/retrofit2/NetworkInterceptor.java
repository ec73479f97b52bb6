package cn.belvatix.android.thermometer.network.retrofit2;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * 服务器的拦截：installed as an OkHttp network interceptor, it hands every response to
 * {@link #handleResponse(Response)} before the caller sees it.
 */
public class NetworkInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        handleResponse(response);
        return response;
    }

    /**
     * 处理响应；子类可覆盖。The body must not be consumed here.
     *
     * @param response HTTP 响应
     */
    public void handleResponse(Response response) {
    }
}
