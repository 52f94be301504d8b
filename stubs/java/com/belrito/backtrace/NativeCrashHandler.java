package com.belrito.backtrace;

/**
 * Stand-in for the VoIP engine SDK's native crash handler. The stand-in has no native code, so it
 * only keeps where crash dumps would go.
 */
public final class NativeCrashHandler {

    private static String logDirectory = "";

    public static void configure(boolean logging, boolean writable, String logDir, String appVersion) {
        logDirectory = writable && logDir != null ? logDir : "";
    }
}
