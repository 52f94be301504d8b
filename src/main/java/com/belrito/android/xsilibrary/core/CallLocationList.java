/*
 * Mutable holder of the service flags and its locations; isEnabled and setEnabled are aliases for
 * the active flag.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * The BroadWorks Anywhere service: its on/off flag, the alert-all flag and the locations.
 */
public class CallLocationList {
    private boolean active;
    private boolean alertAllLocations;
    /**
     * Starts empty, so getLocations returns a list before any setter runs; setLocations stores the
     * caller's list reference, not a copy, so later changes to that list show here.
     */
    private ArrayList<CallLocation> locations = new ArrayList<>();
    private int settingId;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isEnabled() {
        return active;
    }

    public void setEnabled(boolean enabled) {
        active = enabled;
    }

    public boolean isAlertAllLocations() {
        return alertAllLocations;
    }

    public void setAlertAllLocations(boolean alertAllLocations) {
        this.alertAllLocations = alertAllLocations;
    }

    public ArrayList<CallLocation> getLocations() {
        return locations;
    }

    public void setLocations(ArrayList<CallLocation> locations) {
        this.locations = locations;
    }

    public void setSettingId(int settingId) {
        this.settingId = settingId;
    }
}
