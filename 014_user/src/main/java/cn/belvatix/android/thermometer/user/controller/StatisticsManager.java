/*
 * Counts server communication failures by type in memory. On upload it stamps these counts, merges
 * in any batch left over from an earlier failed upload, and sends the whole list through
 * UserBusinessManager. Leftover batches are stored as JSON in a preferences file named after the
 * member id, so each member keeps a separate backlog. initList empties the in-memory counts. A
 * separate int records when the failure hint was last shown.
 */
package cn.belvatix.android.thermometer.user.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.belvatix.android.thermometer.user.storage.UserModel;
import cn.belvatix.be.model.StatisticsInfo;

import com.basic.thread.LollypopHandler;
import com.basic.util.Callback;
import com.basic.util.GsonUtil;
import com.basic.util.TimeUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.logger.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 异常统计信息 Manager
 */
public class StatisticsManager {

    private static StatisticsManager ourInstance = new StatisticsManager();

    public static StatisticsManager getInstance() {
        return ourInstance;
    }

    /**
     * Each entry holds a type value and a count. addStatisticsType keeps each type to one entry,
     * but merged stored entries are appended as they are, so a type can appear twice after a
     * merge.
     */
    private final List<StatisticsInfo> statisticsInfoList = new ArrayList<>();

    private static final String STATISTICS_INFO_FAILURE_REPORT = "STATISTICS_INFO_FAILURE_REPORT"; // 异常列表
    private static final String STATISTICS_INFO_HINT_TIME = "STATISTICS_INFO_HINT_TIME"; // 记录上次异常状态提示时间

    private StatisticsManager() {
    }

    // 初始化异常列表
    public void initList() {
        // Drops counts not yet uploaded. The stored backlog is left untouched.
        statisticsInfoList.clear();
    }

    /**
     * 将异常产生的类型保存至列表中
     *
     * @param statisticsType : StatisticsInfo.StatisticsType 枚举类型的FailureType 服务期返回的状态码
     */
    public void addStatisticsType(StatisticsInfo.StatisticsType statisticsType) {
        // Searches by type value. With [type 3, count 2], adding type 3 makes the count 3 and
        // returns; adding type 5 appends a new entry with count 1.
        for (StatisticsInfo statisticsInfo : statisticsInfoList) {
            if (statisticsInfo.getType() == statisticsType.getValue()) {
                statisticsInfo.setCount(statisticsInfo.getCount() + 1);
                return;
            }
        }
        StatisticsInfo statisticsInfo = new StatisticsInfo();
        statisticsInfo.setType(statisticsType.getValue());
        statisticsInfo.setCount(1);
        statisticsInfoList.add(statisticsInfo);
    }

    /**
     * 上传服务器异常的地方
     *
     * @param context   : context
     * @param userModel : 用户信息
     */
    public void uploadStatisticsInfoReport(final Context context, final UserModel userModel) {
        // Only entries already in memory get the current time. The stored entries merged below
        // keep the timestamps they were saved with.
        for (StatisticsInfo statisticsInfo : statisticsInfoList) {
            statisticsInfo.setTimestamp(TimeUtil.getTimestamp(System.currentTimeMillis()));
        }
        String oldListGson = getStatisticsInfo(context, userModel);
        // An empty string means there is no backlog, which is also the value a successful upload
        // writes back.
        if (!TextUtils.isEmpty(oldListGson)) {
            Gson gson = GsonUtil.getGson();
            Type type = new TypeToken<List<StatisticsInfo>>() {
            }.getType();
            List<StatisticsInfo> oldList = gson.fromJson(oldListGson, type);
            statisticsInfoList.addAll(oldList);
        }

        // When both the new counts and the backlog are empty, nothing is sent and nothing is
        // saved.
        if (statisticsInfoList.size() > 0) {
            Logger.d(statisticsInfoList.size() + " server communication failures waiting " +
                    "for uploading");
            UserBusinessManager.getInstance().uploadStatisticsInfoReport(context, userModel.getSelfMemberId(), statisticsInfoList, new Callback() {
                @Override
                public void doCallback(Boolean result, Object obj) {
                    // On success, the persisted copy is cleared and the list is emptied, so the
                    // old entries are not sent again. On failure, the whole list, including the
                    // old entries just merged, is written back through a handler post and emptied,
                    // so the next upload merges the stored copy once.
                    if (result) {
                        Logger.d("upload failure list successfully with " + statisticsInfoList.size() + " elements");
                        saveStatisticsInfo(context, "", userModel);
                        statisticsInfoList.clear();
                    } else {
                        LollypopHandler belvatixHandler = new LollypopHandler();
                        belvatixHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Serialises whatever the list holds when this posted task runs,
                                // so counts added after the failure but before the task runs are
                                // saved along with it.
                                String json = GsonUtil.getGson().toJson(statisticsInfoList);
                                saveStatisticsInfo(context, json, userModel);
                                statisticsInfoList.clear();
                                Logger.d("upload failure report failed, save to local");
                            }
                        });
                    }
                }
            });
        }
    }

    // 保存服务器异常的地方
    private void saveStatisticsInfo(Context context, String content, UserModel userModel) {
        // The file name adds the member id while the key inside stays fixed, so a different member
        // reads and writes a different backlog.
        SharedPreferences mySharedPreferences =
                context.getSharedPreferences(STATISTICS_INFO_FAILURE_REPORT + userModel.getSelfMemberId(),
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putString(STATISTICS_INFO_FAILURE_REPORT, content);
        editor.apply();
    }

    // 获取所有服务器异常
    private String getStatisticsInfo(Context context, UserModel userModel) {
        SharedPreferences settings =
                context.getSharedPreferences(STATISTICS_INFO_FAILURE_REPORT + userModel.getSelfMemberId(),
                        Context.MODE_PRIVATE);
        return settings.getString(STATISTICS_INFO_FAILURE_REPORT, "");
    }

    /**
     * 记录上次弹出连接服务器失败的时间
     *
     * @param context : context
     */
    public void setFailureHintTime(Context context, int timestamp) {
        // Unlike the backlog, the hint time is one value for the whole app, not one per member.
        SharedPreferences sharedPreferences = context.getSharedPreferences(STATISTICS_INFO_HINT_TIME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(STATISTICS_INFO_HINT_TIME, timestamp);
        editor.apply();
    }

    public int getFailureHintTime(Context context) {
        SharedPreferences settings = context.getSharedPreferences(STATISTICS_INFO_HINT_TIME, Context.MODE_PRIVATE);
        // Returns 0 when no time has been stored.
        return settings.getInt(STATISTICS_INFO_HINT_TIME, 0);
    }
}
