/*
 * Holds what UcConfigParser reads: the SIP account, a map of named string settings and an ordered
 * list of test call patterns. The package-private setters fill it while parsing, and the public
 * getters read it afterwards, each naming one setting key. Boolean getters go through is, which
 * treats only the text "true" in any letter case as on. String getters go through get, which
 * returns an empty string for a missing key, so no setting getter returns null. Only
 * getSipSettings returns null, when no sip element was read.
 */
package com.belrito.android.common.prefs;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The UC configuration the calling module runs on (parsed by UcConfigParser): the SIP account,
 * named settings and the test call numbers. A setting that is absent is off (or empty).
 */
public class UcConfiguration {

    /**
     * The SIP account the VoIP engine registers.
     */
    public static class SipSettings {
        /**
         * Fixed at construction. The parser passes the sip element's username, password and domain
         * attributes, and DOM getAttribute gives an empty string for an absent one.
         */
        private final String userName;
        private final String password;
        private final String domain;

        public SipSettings(String userName, String password, String domain) {
            this.userName = userName;
            this.password = password;
            this.domain = domain;
        }

        public String getUserName() {
            return userName;
        }

        public String getPassword() {
            return password;
        }

        public String getDomain() {
            return domain;
        }
    }

    /**
     * Maps a setting name to its raw attribute text; a later setting with the same name replaces
     * the earlier one, since put overwrites.
     */
    private final HashMap<String, String> settings = new HashMap<>();
    /**
     * Kept in document order with duplicates included; getEntries hands out this same list, not a
     * copy.
     */
    private final ArrayList<KeyValuePair> testCalls = new ArrayList<>();
    /**
     * Null until the parser meets a sip element; a second sip element replaces the first.
     */
    private SipSettings sipSettings;

    void setSipSettings(SipSettings sipSettings) {
        this.sipSettings = sipSettings;
    }

    void put(String name, String value) {
        settings.put(name, value);
    }

    void addTestCall(String numberPattern, String name) {
        testCalls.add(new KeyValuePair(numberPattern, name));
    }

    /**
     * Example: "TRUE" or "True" gives true, while "yes", "1", an empty value or a missing key give
     * false, so an absent feature is off.
     */
    private boolean is(String name) {
        return "true".equalsIgnoreCase(settings.get(name));
    }

    /**
     * Maps a missing key, or a stored null, to an empty string so callers can compare without a
     * null check.
     */
    private String get(String name) {
        String value = settings.get(name);
        return value == null ? "" : value;
    }

    public SipSettings getSipSettings() {
        return sipSettings;
    }

    public String getSipUserName() {
        // Returns an empty string rather than null when no account was read; the domain getter
        // below does the same.
        return sipSettings == null ? "" : sipSettings.getUserName();
    }

    public String getSipDomain() {
        return sipSettings == null ? "" : sipSettings.getDomain();
    }

    /** Test call number patterns (key) and their names (value). */
    public Iterable<KeyValuePair> getEntries() {
        return testCalls;
    }

    /** A dialled "number" that is a web address. */
    public boolean isUrl(String number) {
        return number != null && number.contains("://");
    }

    public String getMediaServerType() {
        return get("media-server-type");
    }

    /** "user-control", "always-off" or "always-on-warn". */
    public String getVoipOverCellularMode() {
        return get("voip-over-cellular");
    }

    public String getVoiceMailNumber() {
        return get("voicemail-number");
    }

    /**
     * Writes straight into the settings map, so it overrides the parsed voicemail-number and shows
     * in getVoiceMailNumber at once. Passing null makes that getter return an empty string.
     */
    public void setVoiceMailNumber(String number) {
        settings.put("voicemail-number", number);
    }

    public String getDefaultShortNameOrder() {
        return get("short-name-order");
    }

    public String getDefaultNameDisplayOrder() {
        return get("name-display-order");
    }

    public String getMeetingType() {
        return get("meeting-type");
    }

    public String getGuestJoinLink() {
        return get("guest-join-link");
    }

    public String getPrimaryDeviceId() {
        return get("primary-device-id");
    }

    public String getSecondaryDeviceId() {
        return get("secondary-device-id");
    }

    public String getUvsDeviceName() {
        return get("uvs-device-name");
    }

    public String getUvsRoomId() {
        return get("uvs-room-id");
    }

    public boolean isAudioCallsEnabled() {
        return is("audio-calls");
    }

    public boolean isVideoCallsEnabled() {
        return is("video-calls");
    }

    public boolean isSipCallingEnabled() {
        return is("sip-calling");
    }

    public boolean isSipRegistrationEnabled() {
        return is("sip-registration");
    }

    public boolean isVoipEnabled() {
        return is("voip");
    }

    public boolean isVoipModeSwitchEnabled() {
        return is("voip-mode-switch");
    }

    public boolean isTransferEnabled() {
        return is("transfer");
    }

    public boolean isDirectTransferEnabled() {
        return is("direct-transfer");
    }

    public boolean isTransferTalkFirstEnabled() {
        return is("transfer-talk-first");
    }

    public boolean isConferenceEnabled() {
        return is("conference");
    }

    public boolean isCircuitSwitchEnabled() {
        return is("circuit-switch");
    }

    public boolean isCallParkEnabled() {
        return is("call-park");
    }

    public boolean isCallPullEnabled() {
        return is("call-pull");
    }

    public boolean isCallRecordingEnabled() {
        return is("call-recording");
    }

    /** "never", "always", "always-pause-resume", "on-demand" or "on-demand-user-start". */
    public String getCallRecordingMode() {
        // Read independently of isCallRecordingEnabled under its own key, so a mode can be set
        // while recording is off.
        return get("call-recording-mode");
    }

    public boolean isSecurityClassificationEnabled() {
        return is("security-classification");
    }

    public boolean isContinuousDtmfEnabled() {
        return is("continuous-dtmf");
    }

    public boolean isExtendedFunctionsEnabled() {
        return is("extended-functions");
    }

    public boolean isExtendedCallFunctionsEnabled() {
        return is("extended-call-functions");
    }

    public boolean isAdditionalCallFunctionEnabled() {
        return is("additional-call-function");
    }

    public boolean isTestCallsAddRemoveVideoEnabled() {
        return is("test-calls-add-remove-video");
    }

    public boolean isTestCallControlEnabled() {
        return is("test-call-control");
    }

    public boolean isTestCallVideoEnabled() {
        return is("test-call-video");
    }

    public boolean isMobileCallFallbackEnabled() {
        return is("mobile-call-fallback");
    }

    /**
     * Read independently of isMobileCallFallbackEnabled; nothing here makes the two keys
     * exclusive.
     */
    public boolean isMobileCallOnly() {
        return is("mobile-call-only");
    }

    public boolean isOneTimeVoipEnabled() {
        return is("one-time-voip");
    }

    public boolean isReglessCallingEnabled() {
        return is("regless-calling");
    }

    public boolean isReglessInvitesAlwaysAllowed() {
        return is("regless-invites-always-allowed");
    }

    public boolean isPushNotificationEnabled() {
        return is("push-notifications");
    }

    public boolean isUcRestricted() {
        return is("uc-restricted");
    }

    public boolean isShortNameOrderUserSelectable() {
        return is("short-name-order-selectable");
    }

    public boolean isNameDisplayOrderUserSelectable() {
        return is("name-display-order-selectable");
    }

    public boolean isVideoRemoteViewZoomEnabled() {
        return is("video-remote-view-zoom");
    }

    public boolean isVoiceMailCheckEnabled() {
        return is("voicemail-check");
    }

    public boolean isVoicemailSupported() {
        return is("voicemail");
    }

    public boolean isMeetingEnabled() {
        return is("meeting");
    }

    public boolean isRoomsEnabled() {
        return is("rooms");
    }

    public boolean isCallOptionsEnabled() {
        return is("call-options");
    }

    public boolean isMultiLineEnabled() {
        return is("multi-line");
    }

    public boolean isMediaCallAllowed() {
        return is("media-call");
    }
}
