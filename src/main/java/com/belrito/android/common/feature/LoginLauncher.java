/*
 * A single shared instance that hands launch to FeatureManager, so stored details sign in at once
 * or the login screen opens.
 */
package com.belrito.android.common.feature;

import android.app.Activity;

/**
 * The start's way into the login (FeatureManager.launchLogin).
 */
public class LoginLauncher {

    private static final LoginLauncher INSTANCE = new LoginLauncher();

    public static LoginLauncher getInstance() {
        return INSTANCE;
    }

    public void launch(Activity activity) {
        FeatureManager.getInstance().launchLogin(activity);
    }
}
