package com.belrito.android.common.feature;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * The module's login screen, which FeatureManager.launchLogin opens when the user must be asked:
 * the host puts its sign-in form on it (CallScreen.promptPermission). It stays below the login the
 * form starts, so the form shows the error that login ends with.
 */
public class LoginScreenActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            CommonConfig.getInstance().getCallbacks().promptPermission(this);
        }
    }
}
