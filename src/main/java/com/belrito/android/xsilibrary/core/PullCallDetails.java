/*
 * Holds the call pull code that FeatureAccessCodes.getDetails wraps, despite the field's name.
 */
package com.belrito.android.xsilibrary.core;

public class PullCallDetails {
    private final String phoneNumber;

    public PullCallDetails(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
