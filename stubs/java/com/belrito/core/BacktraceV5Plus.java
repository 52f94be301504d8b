package com.belrito.core;

/**
 * Stand-in for the VoIP engine SDK's native backtrace support (newer CPUs); the stand-in has no
 * native code, so there is nothing to set up.
 */
public final class BacktraceV5Plus {

    public static void Init() {
    }
}
