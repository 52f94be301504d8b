package com.belrito.android.common.feature;

import com.belrito.android.common.theme.ThemeProvider;

/**
 * What the host app hands the module's login feature: its login callbacks (CallScreen), its
 * colours, and the state of the login (0 none, 1 asking the user, 2 signing in with stored
 * details, 3 failed).
 */
public class CommonConfig {

    private static final CommonConfig INSTANCE = new CommonConfig();

    private CallScreen callbacks;
    private ThemeProvider themeProvider;
    private volatile int loginState;

    public static CommonConfig getInstance() {
        return INSTANCE;
    }

    public void setCallbacks(CallScreen callbacks) {
        this.callbacks = callbacks;
    }

    public CallScreen getCallbacks() {
        return callbacks;
    }

    public void setThemeProvider(ThemeProvider themeProvider) {
        this.themeProvider = themeProvider;
    }

    public ThemeProvider getThemeProvider() {
        return themeProvider;
    }

    public int getLoginState() {
        return loginState;
    }

    void setLoginState(int state) {
        loginState = state;
    }
}
