package cn.belvatix.android.thermometer.network.retrofit2;

import cn.belvatix.android.thermometer.network.basic.IGenerator;
import cn.belvatix.android.thermometer.network.retrofit2.impl.R2GeneratorImpl;

/**
 * 业务网络请求方式封装
 */
public class BaseRestServer {

    /**
     * HTTP 响应和异步回调的封装
     */
    protected final IGenerator generator = new R2GeneratorImpl();
}
