package com.belrito.android.common.calls.controller;

/**
 * One participant of a conference call as listed on the call screen.
 */
public class ParticipantData {

    private final String displayName;
    private final String address;

    public ParticipantData(String displayName, String address) {
        this.displayName = displayName;
        this.address = address;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAddress() {
        return address;
    }
}
