package org.belrito.iris.util;

import com.belrito.android.xsilibrary.core.CallSettingsData;

/**
 * Mobile Link mode: the user has no device profile, and calls go out through the phone's own
 * dialer, which the Mobile Link service (210) ties to the user's business line.
 */
public class MobileLinkHelper {
    /**
     * The outgoing call option "this phone".
     */
    static final int OPTION_THIS_PHONE = 2;

    /**
     * Keeps the user's call settings for the next start and dials through this phone; onReady,
     * when given, runs afterwards.
     */
    public static void initialize(Runnable onReady, CallSettingsData settings) {
        if (settings != null) {
            CallSettingsStore.storeCallSettings(settings);
        }
        Utils.setOutgoingCallOption(OPTION_THIS_PHONE);
        if (onReady != null) {
            onReady.run();
        }
    }
}
