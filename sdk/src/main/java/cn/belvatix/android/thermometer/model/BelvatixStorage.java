/*
 * Starts ActiveAndroid with a Context and records completion in a static flag, which is set only
 * after initialize returns, so a throwing setup leaves it false.
 */
package cn.belvatix.android.thermometer.model;

import android.content.Context;

import com.activeandroid.ActiveAndroid;

public class BelvatixStorage {
    public enum StorageEvent { INIT_STORAGE };
    private static boolean initFinish = false;

    public static void initialize( Context context ) {
        ActiveAndroid.initialize( context );
        initFinish = true;
    }

    public static boolean isInitFinished() {
        return initFinish;
    }

}
