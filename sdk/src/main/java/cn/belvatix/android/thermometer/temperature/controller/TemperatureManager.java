/*
 * Serves as the single entry point for temperature data. Local reads and writes go to one
 * TemperatureStorage, and server calls go to one TemperatureRestServerImpl, both owned by a single
 * instance built when the class loads. Device readings come in through
 * analyzeTemperatureFromDevice and are saved locally. uploadTemperature then sends the records
 * that storage reports as pending, one request at a time, and marks each one after the server
 * accepts it. syncDataWithServer pulls reports for all members back into storage on the
 * TEMPERATURE pool, while getHabit passes the server's habit result straight to the caller, and
 * every remote result reaches callers only through ICallback or Callback.
 */
package cn.belvatix.android.thermometer.temperature.controller;

import android.content.Context;

import cn.belvatix.android.thermometer.ble.model.Temperature;
import cn.belvatix.android.thermometer.network.basic.ICallback;
import cn.belvatix.android.thermometer.network.basic.Response;
import cn.belvatix.android.thermometer.temperature.BelvatixTemperature;
import cn.belvatix.android.thermometer.temperature.Constants;
import cn.belvatix.android.thermometer.temperature.RefreshCode;
import cn.belvatix.android.thermometer.temperature.Utils;
import cn.belvatix.android.thermometer.temperature.network.ITemperatureRestServer;
import cn.belvatix.android.thermometer.temperature.network.TemperatureRestServerImpl;
import cn.belvatix.android.thermometer.temperature.storage.TemperatureModel;
import cn.belvatix.android.thermometer.temperature.storage.TemperatureStorage;
import cn.belvatix.be.model.AppFlag;
import cn.belvatix.be.model.TemperatureHabit;
import cn.belvatix.be.model.TemperatureReport;

import com.basic.event.LollypopEvent;
import com.basic.event.LollypopEventBus;
import com.basic.thread.LollypopThreadPool;
import com.basic.util.Callback;
import com.basic.util.TimeUtil;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TemperatureManager {
    /**
     * Built when the class loads, so getInstance never returns null and every caller shares the
     * same storage, server client and upload flag.
     */
    private static TemperatureManager ourInstance = new TemperatureManager();

    public static TemperatureManager getInstance() {
        return ourInstance;
    }

    private TemperatureManager() {
    }

    /**
     * One client and one storage object per manager; since the manager is a singleton, all callers
     * share them.
     */
    private final ITemperatureRestServer temperatureRestServer = new TemperatureRestServerImpl();
    private final TemperatureStorage storage = new TemperatureStorage();

    public TemperatureModel getTemperature(int familyMemberId, int timestamp) {
        return storage.getTemperature(familyMemberId, timestamp);
    }

    public List<TemperatureModel> getNeedUploadData() {
        return storage.findNeedUploadData();
    }

    public List<TemperatureModel> getAllData(int userId) {
        return storage.findAllData(userId);
    }

    /**
     * Loads the stored normal records in the given timestamp window for the user, then hands that
     * list to Utils.getChartShow to shape it for the chart.
     */
    public List<TemperatureModel> getChartShowData(Context context, int dayMinTimestamp, int dayMaxTimestamp, int userId) {
        List<TemperatureModel> bbtList = storage.findNormalFromLocale(dayMinTimestamp, dayMaxTimestamp, userId);
        return Utils.getChartShow(context, bbtList);
    }

    /**
     * Unpacks the device reading into its integer value, measurement timestamp and calculate flag,
     * and saves them with both ids and the app flag; the returned model is whatever storage
     * produced for that save.
     */
    public TemperatureModel analyzeTemperatureFromDevice(int lpUserId, int familyMemberId, AppFlag appFlag, Temperature temp) {
        int temperature = temp.getTemperatureInt();
        int measureTimestamp = temp.getMeasureTimestamp();
        boolean calculateFlag = temp.isCalculate();
        return storage.saveTemperatureFromDevice(lpUserId, familyMemberId, temperature, measureTimestamp, calculateFlag, appFlag);
    }

    public void analyzeOriginalData(int lpUserId, byte[] data) {
        storage.analyzeOriginalData(lpUserId, data);
    }

    public boolean isReceiveSampleFinish() {
        return storage.isReceiveSampleFinish();
    }

    public short[] getOriginalData() {
        return storage.getOriginalData();
    }

    /**
     * The window ends at the start of the day after date and begins Constants.DAYS_TOTAL days
     * before that end. For a date on the 10th, the end is the midnight opening the 11th, so all of
     * the 10th is included, and the start lies DAYS_TOTAL days earlier.
     */
    public List<TemperatureModel> getTemperatures(int lpUserId, Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(TimeUtil.getDateBeginTimeInMillis(date.getTime()));
        calendar.add(Calendar.DATE, 1);
        int endTime = TimeUtil.getTimestamp(calendar.getTimeInMillis());
        calendar.add(Calendar.DATE, -Constants.DAYS_TOTAL);
        int startTime = TimeUtil.getTimestamp(calendar.getTimeInMillis());

        return storage.findNormalFromLocale(startTime, endTime, lpUserId);
    }
    public List<TemperatureModel> getTemperatures(int dayMinTimestamp, int dayMaxTimestamp, int lpUserId) {
        return storage.findNormalFromLocale(dayMinTimestamp, dayMaxTimestamp, lpUserId);
    }

    public TemperatureModel getTodayLastTemperatureModel(int familyMemberId) {
        return storage.getTodayLastTemperatureModel(familyMemberId);
    }

    /**
     * Converts each local model to the server Temperature form through storage, then sends the
     * whole list in one request; the request is made even when temperatures is empty.
     */
    public void changeFamilyId(Context context, int lpUserId, List<TemperatureModel> temperatures, ICallback<Void> callback) {
        List<cn.belvatix.be.model.Temperature> temperatureList = new ArrayList<>();
        for (TemperatureModel temperatureModel : temperatures) {
            temperatureList.add(storage.createServerTemperature(temperatureModel));
        }
        temperatureRestServer.changeFamilyId(context, lpUserId, temperatureList, callback);
    }

    /**
     * Sends the given server Temperature as is, without reading storage or marking any local
     * record as uploaded.
     */
    public void uploadTemperatureDirect(Context context, int lpUserId, cn.belvatix.be.model.Temperature temperature, ICallback<Void> callback) {
        temperatureRestServer.uploadTemperature(context, lpUserId, temperature, callback);
    }

    /**
     * True while an upload request from uploadTemperature is in flight, so a second call returns
     * at once instead of starting a parallel chain; both callback paths clear it so a later call
     * can resume.
     */
    private boolean isUploadingTemperature;

    public void uploadTemperature(final Context context) {
        if (isUploadingTemperature) {
            return;
        }
        // Only one pending record is sent per request; the others are picked up by the recursive
        // call after a successful response.
        final TemperatureModel btm = storage.getNeedUploadData();
        if (btm == null) {
            return;
        }
        final cn.belvatix.be.model.Temperature temperature = storage.createServerTemperature(btm);
        isUploadingTemperature = true;
        Logger.i("upload temperature : " + temperature);
        int familyMemberId = temperature.getFamilyMemberId();
        // A record without a positive family member id is sent under the id from
        // BelvatixTemperature instead; the record itself is not changed.
        if (familyMemberId <= 0) {
            familyMemberId = BelvatixTemperature.getFamilyMemberId();
        }
        temperatureRestServer.uploadTemperature(context, familyMemberId, temperature, new ICallback<Void>() {
            @Override
            public void onResponse(Void body, Response response) {
                isUploadingTemperature = false;
                // An unsuccessful response ends the chain without marking the record, so the next
                // uploadTemperature call starts from whatever storage still reports as pending.
                if (response.isSuccessful()) {
                    // The record is marked before the next lookup, and the UPLOAD_TEMPERATURE_SUC
                    // event is posted only when that lookup finds nothing left.
                    storage.updateTemperatureFlag(btm);
                    TemperatureModel nextBtm = storage.getNeedUploadData();
                    if (nextBtm == null) {
                        LollypopEventBus.post(new LollypopEvent(RefreshCode.UPLOAD_TEMPERATURE_SUC));
                        return;
                    }
                    uploadTemperature(context);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                isUploadingTemperature = false;
            }
        });
    }

    /**
     * The report covers all family members from Constants.DATA_CLEARED_START_TIME up to now:
     * duration is now minus that start, in the units TimeUtil.getTimestamp returns.
     */
    public void syncDataWithServer(Context context, final Callback cb) {
        int endTime = TimeUtil.getTimestamp(System.currentTimeMillis());
        int duration = endTime - Constants.DATA_CLEARED_START_TIME;
        temperatureRestServer.getAllReport(context, endTime, duration, new ICallback<TemperatureReport>() {
            @Override
            public void onResponse(final TemperatureReport body, Response response) {
                if (!response.isSuccessful()) {
                    cb.doCallback(false, null);
                    return;
                }
                // Saving runs as a task on the TEMPERATURE pool, not on the thread that delivered
                // the response. cb reports true only after that task finishes, including when the
                // report carried no data.
                LollypopThreadPool.getInstance().get("TEMPERATURE").post(new Runnable() {
                    @Override
                    public void run() {
                        if (body.getReportData() != null) {
                            storage.saveTemperaturesFromServer(body.getReportData());
                        }
                        cb.doCallback(true, null);
                    }
                });
            }

            @Override
            public void onFailure(Throwable t) {
                cb.doCallback(false, null);
            }
        });
    }

    public void getHabit(Context context, final Callback cb) {
        int duration = Constants.TEMPERATURE_HABIT_DEFAULT_INTERVAL;
        // Start is the beginning of tomorrow: now plus one day in milliseconds, truncated to that
        // day's start and converted to a timestamp. The habit is then requested for
        // Constants.TEMPERATURE_HABIT_DEFAULT_INTERVAL from there, for the current family member.
        int startTime = TimeUtil.getTimestamp(TimeUtil.getDateBeginTimeInMillis(System.currentTimeMillis() + 24 * 60 * 60 * 1000));

        temperatureRestServer.getHabit(context, BelvatixTemperature.getFamilyMemberId(), startTime, duration, new ICallback<TemperatureHabit>() {
            @Override
            public void onResponse(TemperatureHabit body, Response response) {
                if (!response.isSuccessful()) {
                    cb.doCallback(false, null);
                    return;
                }
                // On success the TemperatureHabit body goes to cb as its data; both failure paths
                // pass null.
                cb.doCallback(true, body);
            }

            @Override
            public void onFailure(Throwable t) {
                cb.doCallback(false, null);
            }
        });
    }

    public int getUnUploadedDays(int familyMemberId) {
        return storage.getUnUploadedDays(familyMemberId);
    }

    public void saveManualInput(TemperatureModel temperature) {
        storage.saveManualInput(temperature);
    }

    public void updateFamilyId(TemperatureModel temperature) {
        storage.updateFamilyId(temperature);
    }

    public void updateTemperature(TemperatureModel bbtModel) {
        storage.updateTemperature(bbtModel);
    }

    public void updateTemperatures(List<TemperatureModel> bbtModels) {
        storage.updateTemperatures(bbtModels);
    }

    /**
     * Both SQL fragments are handed to storage unchanged, and storage decides how they are
     * combined.
     */
    public List<TemperatureModel> getCustomList(String customSQL, String specialSql) {
        return storage.getCustomList(customSQL, specialSql);
    }

    public List<TemperatureModel> getCustomList(String customSQL, String specialSql, int limit){
        return storage.getCustomList(customSQL, specialSql, limit);
    }

    public TemperatureModel getCustom(String customSQL, String specialSql){
        return storage.getCustom(customSQL, specialSql);
    }
    public void deleteCustom(String customSQL){
        storage.deleteCustom(customSQL);
    }
}
