package com.belrito.core;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the VoIP engine SDK's native log hub: engine messages go to the adapters the host
 * adds. The stand-in engine logs through log().
 */
public final class Logger {

    public interface LogAdapter {
        void onLog(int level, String tag, String msg);
    }

    private static final CopyOnWriteArrayList<LogAdapter> ADAPTERS = new CopyOnWriteArrayList<>();
    private static volatile boolean initialized;

    private Logger() {
    }

    public static void initLogging() {
        initialized = true;
    }

    public static void addAdapter(LogAdapter adapter) {
        ADAPTERS.addIfAbsent(adapter);
    }

    public static void removeAdapter(LogAdapter adapter) {
        ADAPTERS.remove(adapter);
    }

    public static void log(int level, String tag, String msg) {
        if (initialized) {
            for (LogAdapter adapter : ADAPTERS) {
                adapter.onLog(level, tag, msg);
            }
        }
    }
}
