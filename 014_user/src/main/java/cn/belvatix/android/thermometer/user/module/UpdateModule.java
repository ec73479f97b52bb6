/*
 * Decides whether to prompt an app update. init compares today's day-start value with the one
 * stored in SharedPreferences and runs forceUpdate when they differ. forceUpdate first asks
 * GrayUpgradeStrategyDao whether this user falls in the staged rollout, then fetches the server's
 * package info and compares its build number with the installed versionCode. Results come back
 * through the Callback: true with null means carry on without a prompt, and false with the
 * AppPackageInfo means show the update. The strategy list is static state supplied from outside.
 */
package cn.belvatix.android.thermometer.user.module;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.belvatix.android.thermometer.network.basic.AuthorizationManager;
import cn.belvatix.android.thermometer.user.controller.UserBusinessManager;
import cn.belvatix.android.thermometer.user.storage.GrayUpgradeStrategy;
import cn.belvatix.android.thermometer.user.storage.GrayUpgradeStrategyDao;
import cn.belvatix.be.model.AppPackageInfo;

import com.basic.util.Callback;
import com.basic.util.TimeUtil;
import com.orhanobut.logger.Logger;

import java.util.Calendar;
import java.util.List;

public class UpdateModule {

    /**
     * Serves both as the SharedPreferences file name and as the key within that file.
     */
    private static final String LAST_UPDATE_REMIND_TIME = "LAST_UPDATE_REMIND_TIME";

    /**
     * Kept statically across calls; it stays null until setGrayUpgradeStrateyList is called and is
     * passed as is to needUpgrade.
     */
    private static List<GrayUpgradeStrategy> grayUpgradeStrateyList;

    public static List<GrayUpgradeStrategy> getGrayUpgradeStrateyList() {
        return grayUpgradeStrateyList;
    }

    public static void setGrayUpgradeStrateyList(List<GrayUpgradeStrategy> grayUpgradeStrateyList) {
        UpdateModule.grayUpgradeStrateyList = grayUpgradeStrateyList;
    }

    public static void init(Activity context, boolean easyAtHome, Callback cb) {
        int lastRemindTime = getLastUpdateRemindTime(context);
        Calendar c = Calendar.getInstance();
        // Both this value and the stored one are taken from the start of the day, so any time on
        // the same day gives the same number.
        int currentDate = TimeUtil.getTimestamp(TimeUtil.getDateBeginTimeInMillis(c.getTimeInMillis()));
        // The date is saved only when an alert is raised, so on a day without an alert every init
        // checks again.
        if (currentDate != lastRemindTime) {
            UpdateModule.forceUpdate(context, easyAtHome, cb);
            Logger.d("force update: true");
        }
    }

    public static void forceUpdate(Activity context, boolean easyAtHome, Callback cb) {
        // A user outside the rollout is told to carry on at once, without any network request.
        if (!GrayUpgradeStrategyDao.needUpgrade(
                AuthorizationManager.getInstance(context).getUserId(),
                GrayUpgradeStrategy.Type.app,
                getGrayUpgradeStrateyList())) {
            cb.doCallback(true, null);
            Logger.d("user guide: update dialog gray negative");
            return;
        }
        UserBusinessManager.getInstance().getAppPackageInfo(context, easyAtHome, new Callback() {
            @Override
            public void doCallback(Boolean result, Object obj) {
                if (!result) {
                    if (cb == null) {
                        return;
                    }
                    cb.doCallback(true, null);
                    Logger.d("user guide: update dialog get app negative");
                    return;
                }
                // Stops without calling back if the activity was destroyed while the request ran.
                if (context.isDestroyed()) {
                    return;
                }
                AppPackageInfo appPackageInfo = (AppPackageInfo) obj;
                try {
                    PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    int versionCode = pi.versionCode;
                    // With installed versionCode 41 and server build number 42, the alert is
                    // raised; 42 against 42 counts as up to date.
                    if (versionCode < appPackageInfo.getBuildNo()) {
                        Logger.d("force update: alert");
                        cb.doCallback(false, appPackageInfo);
                        Calendar c = Calendar.getInstance();
                        int currentDate = TimeUtil.getTimestamp(TimeUtil.getDateBeginTimeInMillis(c.getTimeInMillis()));
                        // Recording today after the alert makes init skip the check for the rest
                        // of this day.
                        UpdateModule.setLastUpdateRemindTime(context, currentDate);
                    } else {
                        if (cb != null) {
                            cb.doCallback(true, null);
                            Logger.d("user guide: update dialog already latest from package");
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // A NameNotFoundException only prints the stack trace, and cb gets no call on
                    // this path.
                    e.printStackTrace();
                }
            }
        });
    }

    private static void setLastUpdateRemindTime(Context context, int remindTime) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(LAST_UPDATE_REMIND_TIME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(LAST_UPDATE_REMIND_TIME, remindTime);
        editor.apply();
    }

    private static int getLastUpdateRemindTime(Context context) {
        SharedPreferences settings = context.getSharedPreferences(LAST_UPDATE_REMIND_TIME, Context.MODE_PRIVATE);
        return settings.getInt(LAST_UPDATE_REMIND_TIME, 0);
    }
}
