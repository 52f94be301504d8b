/*
 * Immutable record of one device; all seven values are set in the constructor and returned as
 * given.
 */
package com.belrito.android.xsilibrary.core;

/**
 * One access device of the user's profile, with its configuration URL and credentials.
 */
public class DeviceInfo {
    private final String deviceType;
    private final String name;
    private final String level;
    private final String url;
    private final String userName;
    private final String password;
    private final String deviceId;

    /**
     * Arguments are stored without checks, so nulls pass straight through to the getters.
     */
    public DeviceInfo(String deviceType, String name, String level, String url, String userName,
            String password, String deviceId) {
        this.deviceType = deviceType;
        this.name = name;
        this.level = level;
        this.url = url;
        this.userName = userName;
        this.password = password;
        this.deviceId = deviceId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getName() {
        return name;
    }

    /**
     * Alias of getName; both return the same name field.
     */
    public String getDeviceName() {
        return name;
    }

    public String getLevel() {
        return level;
    }

    public String getUrl() {
        return url;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
