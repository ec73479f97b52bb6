package cn.belvatix.android.thermometer.network.basic;

import android.content.Context;
import android.content.SharedPreferences;

import cn.belvatix.android.thermometer.network.retrofit2.InterceptorManager;
import cn.belvatix.android.thermometer.network.retrofit2.NetworkInterceptor;
import cn.belvatix.be.model.AppFlag;

/**
 * 应用的入口类，负责初始化网络拦截器和存取
 */
public class BelvatixNetwork {

    /**
     * Created eagerly, so getInstance needs no locking.
     */
    private static BelvatixNetwork ourInstance = new BelvatixNetwork();

    public static BelvatixNetwork getInstance() {
        return ourInstance;
    }

    /**存取网络启动方式*/
    private static final String NETWORK_TYPE = "NETWORK_TYPE";

    /** 应用标识 */
    private AppFlag appFlag;

    /** 是否打印响应日志 */
    private boolean showLogs = false;

    private BelvatixNetwork() {
    }

    /**
     * 初始化
     *
     * @param context           Context
     * @param serverInterceptor 服务器拦截器
     * @param appFlag           应用标识
     */
    public void initialize(Context context, NetworkInterceptor serverInterceptor, AppFlag appFlag) {
        this.appFlag = appFlag;
        initialize(serverInterceptor);
    }

    /**
     * 初始化
     * @param serverInterceptor 服务器拦截器
     */
    public void initialize(NetworkInterceptor serverInterceptor) {
        // Replaces the interceptor that InterceptorManager created by default; passing null stores
        // null.
        InterceptorManager.getInstance().setNetworkInterceptor(serverInterceptor);
    }

    /**
     * 设置是否打印响应日志
     *
     * @param showLogs true - 打印
     */
    public void setShowLogs(boolean showLogs) {
        this.showLogs = showLogs;
    }

    public boolean isShowLogs() {
        return showLogs;
    }

    /**
     * 设置网络类型
     *
     * @param context Context
     * @param debug   是否是 debug 类型
     */
    public void setDebugType(Context context, boolean debug) {
        // The preference file and the key share the same name, NETWORK_TYPE.
        SharedPreferences mySharedPreferences = context.getSharedPreferences(NETWORK_TYPE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putBoolean(NETWORK_TYPE, debug);
        editor.apply();
    }

    /**
     * 获取网络是否是 debug 类型
     *
     * @param context Context
     * @return true - debug false - 正式
     */
    public boolean isDebugType(Context context) {
        SharedPreferences settings = context.getSharedPreferences(NETWORK_TYPE, Context.MODE_PRIVATE);
        // Defaults to false, the release type, when nothing has been stored.
        return settings.getBoolean(NETWORK_TYPE, false);
    }
}
