package com.belrito.android.xsilibrary.core;

/**
 * A simple service (Do Not Disturb, Call Forwarding, Remote Office): on/off, its number (forward
 * to / remote office number), its option flag (ring splash) and option value (number of rings).
 */
public class ServiceSetting {
    private final boolean active;
    private final String phoneNumber;
    private final boolean optionEnabled;
    private final int optionValue;

    public ServiceSetting(boolean active, String phoneNumber, boolean optionEnabled, int optionValue) {
        this.active = active;
        this.phoneNumber = phoneNumber;
        this.optionEnabled = optionEnabled;
        this.optionValue = optionValue;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isEnabled() {
        return active;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean isOptionEnabled() {
        return optionEnabled;
    }

    public boolean getPrimaryAttribute() {
        return optionEnabled;
    }

    public int getOptionValue() {
        return optionValue;
    }

    public int getSecondaryAttribute() {
        return optionValue;
    }
}
