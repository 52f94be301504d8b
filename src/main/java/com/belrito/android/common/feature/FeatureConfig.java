package com.belrito.android.common.feature;

import android.app.Activity;

/**
 * What the pre-login screen shows of the host's login settings: the footer and the version label;
 * it also ends a login session when the account changes.
 */
public class FeatureConfig {

    private static final FeatureConfig INSTANCE = new FeatureConfig();

    public static FeatureConfig getInstance() {
        return INSTANCE;
    }

    /** The host's login footer as text (empty without a host). */
    public String getFooterText() {
        CallScreen host = CommonConfig.getInstance().getCallbacks();
        CharSequence footer = host == null ? null : host.getStyledText();
        return footer == null ? "" : footer.toString();
    }

    /** The host's version name. */
    public String getVersionLabel() {
        CallScreen host = CommonConfig.getInstance().getCallbacks();
        return host == null ? null : host.getDisplayName();
    }

    /**
     * Ends the login session and starts the login again. The login details stay: the pre-login
     * screen has just stored the server that its access code gives (and drops the user name itself
     * when the access code changes).
     */
    public void clearSession(Activity activity) {
        CommonConfig.getInstance().setLoginState(0);
        FeatureManager.getInstance().launchLogin(activity);
    }
}
