package com.belrito.android.common.feature;

import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.belrito.android.util.AppLog;
import com.belrito.android.xsilibrary.LoginCredentials;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.exception.XsiException;

/**
 * The login screen's texts, the login token of a token account, and the outcome of a login: an
 * error ends it as failed, an empty error as cancelled.
 */
public class CommonFeatureManager {

    private static final CommonFeatureManager INSTANCE = new CommonFeatureManager();

    private volatile String loginError;

    public static CommonFeatureManager getInstance() {
        return INSTANCE;
    }

    /** The host's login footer with its links (null without a host). */
    public SpannableStringBuilder getAboutText() {
        CallScreen host = CommonConfig.getInstance().getCallbacks();
        return host == null ? null : host.getStyledText();
    }

    /**
     * Asks the user's XSI server (the host's server and actions path) for a login token with the
     * user name and password; the listener gets the token (with -1: no expiry known), or only
     * onFinished when there is none. Answers come on the main thread.
     */
    public void requestToken(final String userName, final String password, final ProgressListener listener) {
        final CallScreen host = CommonConfig.getInstance().getCallbacks();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread("LoginTokenThread") {
            @Override
            public void run() {
                String token = null;
                try {
                    token = new XsiRequestManager(host.getContext(), new LoginCredentials(userName, password,
                            host.getRemoteName(), host.getOwnerId(), true), null, null).fetchHubToken();
                } catch (XsiException e) {
                    AppLog.logException("CommonFeatureManager", "no login token", e);
                }
                final String result = token;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (TextUtils.isEmpty(result)) {
                            listener.onFinished();
                        } else {
                            listener.onProgress(result, -1);
                        }
                    }
                });
            }
        }.start();
    }

    public void setLoginError(String error) {
        loginError = error;
        CommonConfig.getInstance().setLoginState(TextUtils.isEmpty(error) ? 0 : 3);
    }

    /** The error the last login failed with, while the login stands failed; else null. */
    public String getLoginError() {
        return CommonConfig.getInstance().getLoginState() == 3 ? loginError : null;
    }
}
