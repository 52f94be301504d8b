package com.belrito.android.common.calls.controller;

import android.content.Context;

/**
 * Entry point of the calling module: the host app starts it here and configures it through the
 * returned controller.
 */
public final class CallingModule {

    private static volatile boolean fipsLoaded;

    private CallingModule() {
    }

    public static ICallController init(Context context, ICallCallbacks callbacks) {
        return CallController.init(context.getApplicationContext(), callbacks);
    }

    static void setFipsLoaded(boolean loaded) {
        fipsLoaded = loaded;
    }

    /**
     * False when FIPS mode was asked for and the VoIP engine could not turn it on.
     */
    public static boolean isFipsLoaded() {
        return fipsLoaded;
    }
}
