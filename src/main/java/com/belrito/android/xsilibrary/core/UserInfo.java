package com.belrito.android.xsilibrary.core;

/**
 * Whether one of the user's services is switched on.
 */
public class UserInfo {
    private final boolean enabled;

    public UserInfo(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
