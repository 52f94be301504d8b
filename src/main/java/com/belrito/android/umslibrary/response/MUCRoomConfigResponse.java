package com.belrito.android.umslibrary.response;

/**
 * Configuration of a room: whether joining needs the owner's approval, its audio conference
 * numbers, and the seed and hashed name that build the guest link.
 */
public class MUCRoomConfigResponse extends UMSResponse {

    private RoomConfig config;

    public RoomConfig getConfig() {
        return config;
    }

    public boolean isJoinRequiresApproval() {
        return config != null && config.joinRequiresApproval;
    }

    public String getDialInNumber() {
        return config == null ? null : config.dialInNumber;
    }

    public String getAltDialInNumber() {
        return config == null ? null : config.altDialInNumber;
    }

    public String getConferenceId() {
        return config == null ? null : config.conferenceId;
    }

    public String getMucSeed() {
        return config == null ? null : config.mucSeed;
    }

    public String getHashedRoomName() {
        return config == null ? null : config.hashedRoomName;
    }

    public static class RoomConfig {

        private boolean joinRequiresApproval;
        private String dialInNumber;
        private String altDialInNumber;
        private String conferenceId;
        private String mucSeed;
        private String hashedRoomName;
    }
}
