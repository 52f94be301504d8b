package com.belrito.android.common.feature;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;

/**
 * The login screen's texts and the outcome of a login: an error ends it as failed, an empty error
 * as cancelled.
 */
public class CommonFeatureManager {

    private static final CommonFeatureManager INSTANCE = new CommonFeatureManager();

    public static CommonFeatureManager getInstance() {
        return INSTANCE;
    }

    /** The host's login footer with its links (null without a host). */
    public SpannableStringBuilder getAboutText() {
        CallScreen host = CommonConfig.getInstance().getCallbacks();
        return host == null ? null : host.getStyledText();
    }

    public void setLoginError(String error) {
        CommonConfig.getInstance().setLoginState(TextUtils.isEmpty(error) ? 0 : 3);
    }
}
