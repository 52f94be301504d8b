package com.belrito.android.common.calls.controller;

import android.content.Context;

/**
 * Entry point of the calling module: the host app starts it here and configures it through the
 * returned controller.
 */
public final class CallingModule {

    private CallingModule() {
    }

    public static ICallController init(Context context, ICallCallbacks callbacks) {
        return CallController.init(context.getApplicationContext(), callbacks);
    }

    /**
     * Whether FIPS mode, when asked for, could be turned on in the VoIP engine; nothing in the app
     * reads it.
     */
    static void setFipsLoaded(boolean loaded) {
    }
}
