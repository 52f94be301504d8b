package com.belrito.android.xsilibrary.core;

/**
 * Where and with which credentials the device configuration is fetched. The device user name and
 * password, when set, are exchanged for a device token first.
 */
public class DeviceProfileCredentials {
    private String url;
    private String userName;
    private String password;
    private String deviceName;
    private String deviceLevel;
    private String deviceUserName;
    private String devicePassword;

    public String getBaseUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceLevel(String deviceLevel) {
        this.deviceLevel = deviceLevel;
    }

    public String getDeviceUserName() {
        return deviceUserName;
    }

    public String getDevicePassword() {
        return devicePassword;
    }
}
