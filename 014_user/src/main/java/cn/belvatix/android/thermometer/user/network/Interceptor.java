/*
 * Extends the shared network interceptor so that failed calls are also counted as statistics.
 * After the base handling, a non-2xx response whose URL path names temperature or body_status adds
 * a failure type to StatisticsManager, chosen by the HTTP method.
 */
package cn.belvatix.android.thermometer.user.network;

import cn.belvatix.android.thermometer.network.retrofit2.NetworkInterceptor;
import cn.belvatix.android.thermometer.user.controller.StatisticsManager;
import cn.belvatix.be.model.StatisticsInfo;

import okhttp3.Request;
import okhttp3.Response;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;

public class Interceptor extends NetworkInterceptor {

    @Override
    public void handleResponse(Response response) {
        super.handleResponse(response);
        // Successful responses get only the base class handling.
        if (!response.isSuccessful()) {
            Request request = response.request();
            // Matching uses contains on the path, so any path holding the word counts. Temperature
            // is tested first, so a path holding both words is counted only as a temperature
            // failure.
            String path = request.url().uri().getPath();
            // 上传体温
            if (path.contains("temperature")) {
                // The simple name of the Retrofit annotation class, such as "POST", equals the
                // HTTP method string, so it serves as the comparison value.
                if (request.method().equals(POST.class.getSimpleName())) {
                    StatisticsManager.getInstance().addStatisticsType(StatisticsInfo.StatisticsType.UPLOAD_TEMPERATURE_FAILURE);
                    // 获取体温报告
                } else if (request.method().equals(GET.class.getSimpleName())) {
                    StatisticsManager.getInstance().addStatisticsType(StatisticsInfo.StatisticsType.GET_TEMPERATURE_REPORT_FAILURE);
                }
                // 标记使用状态
            } else if (path.contains("body_status")) {
                // Other methods on these paths, such as DELETE, add no statistics type.
                if (request.method().equals(PUT.class.getSimpleName())) {
                    StatisticsManager.getInstance().addStatisticsType(StatisticsInfo.StatisticsType.UPDATE_BODYSTATUS_FAILURE);
                    // 获取报告用的全部标记使用状态
                } else if (request.method().equals(GET.class.getSimpleName())) {
                    StatisticsManager.getInstance().addStatisticsType(StatisticsInfo.StatisticsType.GET_ALL_BODYSTATUS_FOR_REPORT_FAILURE);
                }
            }
        }
    }
}
