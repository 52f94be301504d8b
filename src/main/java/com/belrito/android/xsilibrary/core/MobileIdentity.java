package com.belrito.android.xsilibrary.core;

/**
 * One mobile identity of BroadWorks Mobility; the server identifies it by its mobile number.
 */
public class MobileIdentity {
    private final String mobileNumber;
    private final boolean enabled;

    public MobileIdentity(String mobileNumber, boolean enabled) {
        this.mobileNumber = mobileNumber;
        this.enabled = enabled;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getPhoneNumber() {
        return mobileNumber;
    }

    public String getId() {
        return mobileNumber;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
