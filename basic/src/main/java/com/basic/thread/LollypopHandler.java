package com.basic.thread;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler on one of LollypopThreadPool's named threads.
 */
public class LollypopHandler extends Handler {

    /**
     * The constructor is package-private, so instances come only from LollypopThreadPool.get.
     */
    LollypopHandler(Looper looper) {
        super(looper);
    }
}
