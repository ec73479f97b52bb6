/*
 * Implements the temperature server contract by asking the inherited generator for a call to the
 * TemperatureR2API method of the same name, against RestServerAPI.HOST. Each request gets the
 * signed-in account's user id from AuthorizationManager as its first argument, followed by the
 * method's own arguments in the API's parameter order. Calls are enqueued, so results arrive
 * asynchronously on the callback, and any exception thrown while building or enqueuing is logged
 * and swallowed.
 */
package cn.belvatix.android.thermometer.temperature.network;

import android.content.Context;

import cn.belvatix.android.thermometer.network.RestServerAPI;
import cn.belvatix.android.thermometer.network.basic.AuthorizationManager;
import cn.belvatix.android.thermometer.network.basic.ICall;
import cn.belvatix.android.thermometer.network.basic.ICallback;
import cn.belvatix.android.thermometer.network.retrofit2.BaseRestServer;
import cn.belvatix.be.model.Temperature;
import cn.belvatix.be.model.TemperatureHabit;
import cn.belvatix.be.model.TemperatureReport;

import com.orhanobut.logger.Logger;

import java.util.List;

public class TemperatureRestServerImpl extends BaseRestServer implements ITemperatureRestServer {
    @Override
    public ICall uploadTemperature(Context context, int lpUserId, Temperature temperature, ICallback<Void> callback) {
        // Stays null if generateCall throws; null is then returned and the callback is not called.
        ICall<Void> bmCall = null;
        try {
            bmCall = super.generator.generateCall(context, TemperatureR2API.class, RestServerAPI.HOST, "uploadTemperature", new Object[]{AuthorizationManager.getInstance(context).getUserId(), lpUserId, temperature.getTimestamp(), temperature});
            // Only this method checks for a null callback: the call is then built and returned
            // without being enqueued.
            if (callback != null) {
                bmCall.enqueue(callback);
            }
        } catch (Throwable throwable) {
            Logger.e(throwable, "uploadTemperature error");
        }
        return bmCall;
    }

    @Override
    public ICall getTemperatureReport(Context context, int lpUserId, int beginTime, int duration, int reportInterval, ICallback<TemperatureReport> callback) {
        ICall<TemperatureReport> bmCall = null;
        try {
            bmCall = super.generator.generateCall(context, TemperatureR2API.class, RestServerAPI.HOST, "getTemperatureReport", new Object[]{AuthorizationManager.getInstance(context).getUserId(), lpUserId, beginTime, duration, reportInterval});
            // Unlike uploadTemperature, the callback is passed to enqueue without a null check.
            bmCall.enqueue(callback);
        } catch (Throwable throwable) {
            Logger.e(throwable, "getTemperatureReport error");
        }
        return bmCall;
    }

    @Override
    public ICall getAllReport(Context context, int endTime, int duration, ICallback<TemperatureReport> callback) {
        ICall<TemperatureReport> bmCall = null;
        try {
            // The user id here selects the whole account, and endTime and duration follow it in
            // that order.
            bmCall = super.generator.generateCall(context, TemperatureR2API.class, RestServerAPI.HOST, "getAllReport", new Object[]{AuthorizationManager.getInstance(context).getUserId(), endTime, duration});
            bmCall.enqueue(callback);
        } catch (Throwable throwable) {
            Logger.e(throwable, "getTemperatureReport error");
        }
        return bmCall;
    }

    @Override
    public ICall changeFamilyId(Context context, int lpUserId, List<Temperature> temperatureList, ICallback<Void> callback) {
        ICall<Void> bmCall = null;
        try {
            // The whole list is sent as one body under the target family member id.
            bmCall = super.generator.generateCall(context, TemperatureR2API.class, RestServerAPI.HOST, "changeFamilyId", new Object[]{AuthorizationManager.getInstance(context).getUserId(), lpUserId, temperatureList});
            bmCall.enqueue(callback);
        } catch (Throwable throwable) {
            Logger.e(throwable, "changeFamilyId error");
        }
        return bmCall;
    }

    @Override
    public ICall getHabit(Context context, int lpUserId, int beginTime, int duration, ICallback<TemperatureHabit> callback) {
        ICall<TemperatureHabit> bmCall = null;
        try {
            bmCall = super.generator.generateCall(context, TemperatureR2API.class, RestServerAPI.HOST, "getHabit", new Object[]{AuthorizationManager.getInstance(context).getUserId(), lpUserId, beginTime, duration});
            bmCall.enqueue(callback);
        } catch (Throwable throwable) {
            Logger.e(throwable, "getHabit error");
        }
        return bmCall;
    }
}
