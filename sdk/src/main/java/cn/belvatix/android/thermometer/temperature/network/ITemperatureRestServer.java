/*
 * Defines the temperature server calls the manager uses. Each method starts an asynchronous
 * request whose result arrives through the given ICallback, and returns the ICall it created.
 * lpUserId names the family member targeted, while the implementation adds the account user id
 * itself.
 */
package cn.belvatix.android.thermometer.temperature.network;

import android.content.Context;

import cn.belvatix.android.thermometer.network.basic.ICall;
import cn.belvatix.android.thermometer.network.basic.ICallback;
import cn.belvatix.be.model.Temperature;
import cn.belvatix.be.model.TemperatureHabit;
import cn.belvatix.be.model.TemperatureReport;

import java.util.List;

public interface ITemperatureRestServer {
    ICall uploadTemperature(Context context, int lpUserId, Temperature temperature, ICallback<Void> callback);

    ICall getTemperatureReport(Context context, int lpUserId, int beginTime, int duration, int reportInterval, ICallback<TemperatureReport> callback);

    ICall getAllReport(Context context, int endTime, int duration, ICallback<TemperatureReport> callback);

    ICall changeFamilyId(Context context, int lpUserId, List<Temperature> temperatureList, ICallback<Void> callback);

    ICall getHabit(Context context, int lpUserId, int beginTime, int duration, ICallback<TemperatureHabit> callback);
}
