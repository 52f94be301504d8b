/*
 * Builds a registration body: the constructor fixes the three service flags, and setters add the
 * token and device details. There are no getters, so the values leave only through reflection.
 */
package com.belrito.android.umslibrary.request;

/**
 * Registers this device's push token and the services it wants pushed (messaging, chat rooms).
 */
public class DeviceRegistrationRequest {

    private boolean chatRooms;
    private boolean messaging;
    private boolean enhanced;
    private String token;
    private String appId;
    private String deviceType;
    private String clientVersion;
    private String deviceVersion;

    public DeviceRegistrationRequest(boolean chatRooms, boolean messaging, boolean enhanced) {
        this.chatRooms = chatRooms;
        this.messaging = messaging;
        this.enhanced = enhanced;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setClientVersion(CharSequence clientVersion) {
        // Takes any CharSequence and stores its String form; null stays null rather than becoming
        // the text "null".
        this.clientVersion = clientVersion == null ? null : clientVersion.toString();
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }
}
