/*
 * Builds a Retrofit service on demand for a single named call and returns it wrapped as an ICall.
 * Every call creates a new OkHttp client carrying the auth header and query interceptor, built
 * from AuthorizationManager's current token, user id and encrypt value. The shared network
 * interceptor is added too. A Gson-converting Retrofit on the given host then creates the service
 * proxy. Because nothing is cached, credential changes take effect on the next generated call.
 */
package cn.belvatix.android.thermometer.network.retrofit2.impl;

import android.content.Context;

import cn.belvatix.android.thermometer.network.basic.AuthorizationManager;
import cn.belvatix.android.thermometer.network.basic.ICall;
import cn.belvatix.android.thermometer.network.basic.IGenerator;
import cn.belvatix.android.thermometer.network.retrofit2.HeadersAndQueryParamsInterceptor;
import cn.belvatix.android.thermometer.network.retrofit2.InterceptorManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class R2GeneratorImpl implements IGenerator {

    @Override
    public <T> ICall<T> generateCall(Context context, Class clazz, String host, String methodName, Object... args) throws Throwable {
        HeadersAndQueryParamsInterceptor headersAndQueryParamsInterceptor = new HeadersAndQueryParamsInterceptor(
          AuthorizationManager.getInstance(context).getServiceAccessToken(), AuthorizationManager.getInstance(context).getUserId()
          , AuthorizationManager.getInstance(context).getEncrypt());
        OkHttpClient httpClient = new OkHttpClient.Builder()
          .addInterceptor(headersAndQueryParamsInterceptor)
          .addNetworkInterceptor(InterceptorManager.getInstance().getNetworkInterceptor())
          .build();

        // The host must be non-empty. Retrofit requires a base URL ending in "/", so ".../v1"
        // becomes ".../v1/".
        if (!"/".equals(host.substring(host.length() - 1, host.length()))) {
            host = host + "/";
        }

        Retrofit retrofit = new Retrofit.Builder()
          .baseUrl(host)
          .client(httpClient)
          .addConverterFactory(GsonConverterFactory.create())
          .build();

        Object service = retrofit.create(clazz);
        // Calling the proxy's handler directly matches calling the method on the service itself.
        // This lets the method be picked by name at runtime.
        InvocationHandler invocationHandler = Proxy.getInvocationHandler(service);
        Method[] methods = clazz.getDeclaredMethods();
        // The first declared method with that name is used, so overloads are not told apart, and
        // args must fit its parameters. With no match, NoSuchMethodError is thrown.
        for (Method method : methods) {
            if (method.getName().equals(methodName)) {
                Call call = (Call) invocationHandler.invoke(service, method, args);
                return new R2CallImpl(context, call);
            }
        }

        throw new NoSuchMethodError("No such method : " + methodName);
    }


}
