/*
 * init syncs LeanCloud feedback through a FeedbackAgent, and startup opens the given activity
 * class with a plain explicit intent.
 */
package cn.belvatix.android.thermometer.user.module;

import android.content.Context;
import android.content.Intent;

import com.avos.avoscloud.feedback.FeedbackAgent;

public class FeedbackModule {

    public static void init(Context context) {
        FeedbackAgent agent = new FeedbackAgent(context);
        agent.sync();
    }

    public static void startup(Context context, Class clazz) {
        Intent intent = new Intent(context, clazz);
        context.startActivity(intent);
    }
}
