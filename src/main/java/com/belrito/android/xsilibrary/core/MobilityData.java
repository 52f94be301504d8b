package com.belrito.android.xsilibrary.core;

/**
 * The BroadWorks Mobility service: on/off, which phones ring ("Both", "Mobile", "Fixed"), the
 * mobile number and whether that mobile identity alerts.
 */
public class MobilityData {
    private boolean enabled;
    private String phonesToRing;
    private String phoneNumber;
    private boolean identityActive;

    public MobilityData(boolean enabled, String phonesToRing, String phoneNumber, boolean identityActive) {
        this.enabled = enabled;
        this.phonesToRing = phonesToRing;
        this.phoneNumber = phoneNumber;
        this.identityActive = identityActive;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getPhonesToRing() {
        return phonesToRing;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean isIdentityActive() {
        return identityActive;
    }
}
