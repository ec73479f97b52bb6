/*
 * Buffers session events in memory and, while the app is in the foreground, flushes them once a
 * second to a text file with a time stamp on each line, then uploads that file to Qiniu storage at
 * most once a day. saveSession records the folder and queues an event. changeAppState starts or
 * stops the flush loop on the SESSION_LOG thread. upload first asks the REST server for a file key
 * and an upload token, then sends the file. The messages list is shared between callers and the
 * flush loop, and every access to it locks on the list itself.
 */
package cn.belvatix.android.thermometer.user.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.belvatix.android.thermometer.network.basic.ICallback;
import cn.belvatix.android.thermometer.network.basic.Response;
import cn.belvatix.android.thermometer.user.network.IUserRestServer;
import cn.belvatix.android.thermometer.user.network.UserRestServerImpl;
import cn.belvatix.be.model.LogType;
import cn.belvatix.be.model.UserLogUploadInfo;

import com.basic.thread.LollypopThreadPool;
import com.basic.util.Constants;
import com.basic.util.FileUtils;
import com.basic.util.TimeUtil;
import com.orhanobut.logger.Logger;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class SessionManager {

    private static SessionManager ourInstance = new SessionManager();

    public static SessionManager getInstance() {
        return ourInstance;
    }

    private SessionManager() {
    }

    /**
     * Serves as both the preferences file name and the key inside it. The stored int is the start
     * of the last day whose upload finished and whose file was then deleted.
     */
    private static final String UPLOAD_SESSION_TIME = "UPLOAD_SESSION_TIME";
    private static final String LOG_NAME = "session.txt";

    /**
     * Holds events not yet written. Every access locks on this list, because saveSession and the
     * flush loop may run on different threads.
     */
    private final List<String> messages = new ArrayList<>();

    private final IUserRestServer restServer = new UserRestServerImpl();

    /**
     * Set on each saveSession call and null until the first one, which keeps the flush loop from
     * writing.
     */
    private String path;

    private final Runnable logRunnable = new Runnable() {
        @Override
        public void run() {
            // With no path the method returns without reposting itself, so the loop stays stopped
            // until changeAppState(true) is called again.
            if (TextUtils.isEmpty(path)) {
                return;
            }

            String message = "";
            synchronized (messages) {
                // Each line gets the time of the flush, not the time the event was queued, so
                // events gathered between two flushes carry nearly the same stamp.
                for (String msg : messages) {
                    message += TimeUtil.getTimestamp(Calendar.getInstance().getTimeInMillis()) + " " + msg + "\n";
                }
                // Clearing inside the same lock means an event added at the same moment goes
                // either into this batch or into the next one, and is never written twice.
                messages.clear();
            }

            if (!TextUtils.isEmpty(message)) {
                // write
                FileUtils.writeFileAppend(path, LOG_NAME, message);
            }

            // 每秒save一次
            LollypopThreadPool.getInstance().get("SESSION_LOG").postDelayed(logRunnable, 1000);
        }
    };

    public void changeAppState(boolean enter) {
        if (enter) {
            LollypopThreadPool.getInstance().get("SESSION_LOG").post(logRunnable);
        } else {
            // removeCallbacks also drops the pending one-second repost, so flushing stops and any
            // events still queued stay in memory until the next enter.
            LollypopThreadPool.getInstance().get("SESSION_LOG").removeCallbacks(logRunnable);
        }
    }

    public void saveSession(Context context, String event) {
        this.path = Constants.getSessionPath(context);

        synchronized (messages) {
            // 将event记录到数组中
            messages.add(event);
        }
    }

    /**
     * Compares the stored day with the start of today, in the same int form. Equal means today's
     * upload already succeeded, and the default 0 means none has succeeded yet. Otherwise a token
     * is fetched; an unsuccessful response or a failed call is dropped, and the next call tries
     * again.
     */
    public void upload(final Context context, final int userId) {
        // upload
        int timestamp = TimeUtil.getTimestamp(TimeUtil.getDateBeginTimeInMillis(Calendar.getInstance().getTimeInMillis()));
        int uploadTime = getUploadSessionTime(context);
        if (uploadTime == timestamp) {
            return; // 说明今天已经上传了
        }

        restServer.getUploadLogToken(context, userId, LogType.SESSION, new ICallback<UserLogUploadInfo>() {
            @Override
            public void onResponse(UserLogUploadInfo body, Response response) {
                if (response.isSuccessful()) {
                    upload(context, body);
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                // ignore
            }
        });
    }

    /**
     * Takes the storage key and token from the server reply. With no session file there is nothing
     * to send, and the day is not recorded.
     */
    private void upload(final Context context, UserLogUploadInfo userLogUploadInfo) {
        String key = userLogUploadInfo.getFileName();
        String token = userLogUploadInfo.getUploadToken();

        UploadManager uploadManager = new UploadManager();
        // Built from the same folder and LOG_NAME that the flush loop passes to writeFileAppend,
        // joined here with no separator added.
        final File file = new File(Constants.getSessionPath(context) + LOG_NAME);
        if (!file.exists()) {
            return;
        }
        uploadManager.put(file.getAbsolutePath(), key, token, new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject res) {
                        if (info.isOK()) {
                            // The day is recorded only when both the upload and the delete
                            // succeed, so if deletion fails the same file is sent again on the
                            // next call.
                            if (file.delete()) {
                                // 上传成功后，删除文件
                                int timestamp = TimeUtil.getTimestamp(TimeUtil.getDateBeginTimeInMillis(Calendar.getInstance().getTimeInMillis()));
                                setUploadSessionTime(context, timestamp);
                                Logger.i("上传session成功后删除session成功");
                            }
                        }
                    }
                }, new UploadOptions(null, null, false,
                        new UpProgressHandler() {
                            public void progress(String key, double percent) {
                            }
                        }, null)
        );
    }

    /**
     * Both accessors use one preferences file and key, which holds the start-of-day value that
     * upload compares against.
     */
    private void setUploadSessionTime(Context context, int timestamp) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(UPLOAD_SESSION_TIME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(UPLOAD_SESSION_TIME, timestamp);
        editor.apply();
    }

    private int getUploadSessionTime(Context context) {
        SharedPreferences settings = context.getSharedPreferences(UPLOAD_SESSION_TIME, Context.MODE_PRIVATE);
        return settings.getInt(UPLOAD_SESSION_TIME, 0);
    }
}
