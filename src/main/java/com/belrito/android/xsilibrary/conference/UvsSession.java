package com.belrito.android.xsilibrary.conference;

/**
 * The conference numbers of a Meet-Me bridge for one device, as downloaded from the server; stored
 * once the request manager has kept it.
 */
public class UvsSession {
    private final String bridgeId;
    private final String deviceName;
    private final String conferenceNumbers;
    private boolean stored;

    public UvsSession(String bridgeId, String deviceName, String conferenceNumbers) {
        this.bridgeId = bridgeId;
        this.deviceName = deviceName;
        this.conferenceNumbers = conferenceNumbers;
    }

    public String getBridgeId() {
        return bridgeId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getConferenceNumbers() {
        return conferenceNumbers;
    }

    public boolean isStored() {
        return stored;
    }

    public void setStored(boolean stored) {
        this.stored = stored;
    }
}
