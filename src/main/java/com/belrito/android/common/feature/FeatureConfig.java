package com.belrito.android.common.feature;

import android.app.Activity;

/**
 * What the pre-login screen shows of the host's login settings: the footer and the version label;
 * it also drops a login session when the account changes.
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
     * The remembered login details go; the next login asks the user.
     */
    public void clearSession(Activity activity) {
        CallScreen host = CommonConfig.getInstance().getCallbacks();
        if (host != null) {
            host.clearState();
        }
        CommonConfig.getInstance().setLoginState(0);
    }
}
