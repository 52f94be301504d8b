package com.belrito.android.common.feature;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Starts the login: with remembered details the host signs in with them at once, otherwise the
 * module's login screen opens, where the host asks the user (the caller finishes right after).
 * After a logout the remembered details are dropped first.
 */
public class FeatureManager {

    private static final FeatureManager INSTANCE = new FeatureManager();

    private volatile boolean loggingOut;

    public static FeatureManager getInstance() {
        return INSTANCE;
    }

    public void setLoggingOut(boolean loggingOut) {
        this.loggingOut = loggingOut;
    }

    public void launchLogin(Activity activity) {
        CommonConfig config = CommonConfig.getInstance();
        CallScreen host = config.getCallbacks();
        if (host == null) {
            return;
        }
        if (loggingOut) {
            host.clearState();
            loggingOut = false;
        }
        // the host stores the user name, password, server, domain and e-mail under these getters
        String userName = host.getCallerNumber();
        String password = host.getCallId();
        if (host.isVideoEnabled() && !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
            config.setLoginState(2);
            host.launchCall(new LoginDetails(userName, password, host.getRemoteName(), host.getServiceName(),
                    host.getStatusMessage()), activity);
        } else {
            config.setLoginState(1);
            activity.startActivity(new Intent(activity, LoginScreenActivity.class));
        }
    }
}
