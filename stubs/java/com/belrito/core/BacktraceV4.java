package com.belrito.core;

/**
 * Stand-in for the VoIP engine SDK's native backtrace support (older CPUs); the stand-in has no
 * native code, so there is nothing to set up.
 */
public final class BacktraceV4 {

    public static void Init() {
    }
}
