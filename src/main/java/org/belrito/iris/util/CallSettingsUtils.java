package org.belrito.iris.util;

import com.belrito.android.xsilibrary.core.CallSettingsData;

/**
 * Keeps the stored call settings in step with the server.
 */
public class CallSettingsUtils {

    /**
     * Stores the primary user's refreshed settings, so the next start (and the licence check before
     * the server answers) uses them.
     */
    public static void update(CallSettingsData primaryUser) {
        CallSettingsStore.storeCallSettings(primaryUser);
    }
}
