/*
 * Holds the one process-wide NetworkInterceptor, created eagerly with a default instance and
 * replaceable through the setter, which BelvatixNetwork.initialize calls.
 */
package cn.belvatix.android.thermometer.network.retrofit2;

/**
 * 控制器类，负责维护 interceptor
 */
public class InterceptorManager {

    private static InterceptorManager ourInstance = new InterceptorManager();

    public static InterceptorManager getInstance() {
        return ourInstance;
    }

    /**
     * 服务器的拦截
     */
    private NetworkInterceptor networkInterceptor = new NetworkInterceptor();

    private InterceptorManager() {
    }

    /**
     * 设置 networkInterceptor
     *
     * @param networkInterceptor networkInterceptor
     */
    public void setNetworkInterceptor(NetworkInterceptor networkInterceptor) {
        // Any value, including null, is kept as is and returned by getNetworkInterceptor.
        this.networkInterceptor = networkInterceptor;
    }

    /**
     * 获取 networkInterceptor
     *
     * @return networkInterceptor
     */
    public NetworkInterceptor getNetworkInterceptor() {
        return networkInterceptor;
    }
}
