/*
 * Keeps one started HandlerThread per name, created on first request, and hands back the same
 * LollypopHandler for that name on every later call.
 */
package com.basic.thread;

import android.os.HandlerThread;

import java.util.HashMap;
import java.util.Map;

/**
 * Named background threads: one HandlerThread per name, started on first use.
 */
public class LollypopThreadPool {

    private static final LollypopThreadPool INSTANCE = new LollypopThreadPool();

    private final Map<String, LollypopHandler> handlers = new HashMap<>();

    private LollypopThreadPool() {
    }

    public static LollypopThreadPool getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized so two callers asking for a new name cannot both start a thread;
     * HandlerThread.getLooper blocks until the new thread has prepared its looper.
     */
    public synchronized LollypopHandler get(String name) {
        LollypopHandler handler = handlers.get(name);
        if (handler == null) {
            HandlerThread thread = new HandlerThread(name);
            thread.start();
            handler = new LollypopHandler(thread.getLooper());
            handlers.put(name, handler);
        }
        return handler;
    }
}
