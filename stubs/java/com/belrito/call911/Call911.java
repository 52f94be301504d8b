package com.belrito.call911;

/**
 * Stand-in for the VoIP engine SDK's emergency-call library; it has no native debug hooks.
 */
public final class Call911 {

    public static void debugHelper() {
    }
}
