/*
 * Wraps the LeanCloud analytics SDK. init sets up the cloud client, crash reporting, session
 * timing and online configuration for the SDK that the other methods forward to. The lifecycle and
 * fragment methods pass straight through to AVAnalytics. onEvent reports an AnalyticsEvent and
 * also records it through SessionManager.
 */
package cn.belvatix.android.thermometer.user.module;

import android.content.Context;
import android.text.TextUtils;

import cn.belvatix.android.thermometer.user.controller.SessionManager;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVOnlineConfigureListener;
import com.orhanobut.logger.Logger;

public class AnalyticsModule {

    public static void init(Context context, String LeanCloudId, String LeanCloudKey, AVOnlineConfigureListener listener) {
        AVOSCloud.initialize(context, LeanCloudId, LeanCloudKey);
        AVAnalytics.enableCrashReport(context, true);

        // 统计应用使用时长，设置启动、关闭的会话间隔时间(毫秒)
        AVAnalytics.setSessionContinueMillis(60 * 1000);
        // The listener is registered before updateOnlineConfig asks for the online configuration,
        // so it is already in place when that request is made.
        AVAnalytics.setOnlineConfigureListener(listener);

        AVAnalytics.updateOnlineConfig(context);
    }

    public static void onResume(Context context) {
        AVAnalytics.onResume(context);
    }

    public static void onPause(Context context) {
        AVAnalytics.onPause(context);
    }

    public static void onFragmentStart(String name) {
        AVAnalytics.onFragmentStart(name);
    }

    public static void onFragmentEnd(String name) {
        AVAnalytics.onFragmentEnd(name);
    }

    public static void onEvent(Context context, AnalyticsEvent event) {

        // A null or empty tag takes the untagged branch, since TextUtils.isEmpty accepts null. The
        // session record joins the type name and the tag: SINGLE_CLICK with tag "login" saves
        // "SINGLE_CLICK login".
        if (!TextUtils.isEmpty(event.getTag())) {
            // The default count of 0, or any negative count, falls through to the overload without
            // a count.
            if (event.getCount() > 0) {
                AVAnalytics.onEvent(context, event.getEventName(), event.getTag(), event.getCount());
            } else {
                AVAnalytics.onEvent(context, event.getEventName(), event.getTag());
            }
            Logger.i(event.getEventName() + "：" + event.getTag());
            SessionManager.getInstance().saveSession(context, event.getType().toString() + " " + event.getTag());
        } else {
            AVAnalytics.onEvent(context, event.getEventName());
            Logger.i(event.getEventName());
            // Without a tag, the event name stands in the session record instead.
            SessionManager.getInstance().saveSession(context, event.getType().toString() + " " + event.getEventName());
        }
    }
}
