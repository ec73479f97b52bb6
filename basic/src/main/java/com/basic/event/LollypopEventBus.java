package com.basic.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-process event bus: post hands the event to every registered listener, on the posting thread.
 */
public class LollypopEventBus {

    public interface Listener {
        void onEvent(LollypopEvent event);
    }

    /**
     * Copy-on-write lets a listener register or unregister during post. That post still goes
     * through the old list.
     */
    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public static void register(Listener listener) {
        // Registering the same listener twice keeps one entry, so it is called once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void unregister(Listener listener) {
        listeners.remove(listener);
    }

    public static void post(LollypopEvent event) {
        for (Listener listener : listeners) {
            listener.onEvent(event);
        }
    }
}
