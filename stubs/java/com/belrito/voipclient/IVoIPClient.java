package com.belrito.voipclient;

import java.util.HashMap;

/**
 * Stand-in for the VoIP engine SDK's client: SIP registration and the calls of one account.
 * Connection states: 0 signed out, 1 registering, 2 registered, 3 failed, 4 signing out.
 */
public interface IVoIPClient {

    int getConnectionState();

    boolean signIn();

    boolean signOut();

    void release();

    void updateConfig(BSVoIPConfig config);

    void setReglessInvites(int mode);

    void setCallsOnWiFiOnly(boolean wifiOnly);

    void forceUpdateNetworkState();

    boolean handlePushNotification(HashMap<String, String> notification);

    IUri createUri(String uri);

    IVoIPCall getCall(int callId);

    /** Starts a call: 0 audio, 1 video. Returns null when not registered. */
    IVoIPCall startCallWithUri(String uri, int mediaType);

    IVoIPConferenceCall startConferenceCallWithUris(IVoIPCall call, IUri[] uris, boolean video);

    IVoIPConferenceCall startConferenceCallWithCalls(IVoIPCall call, IVoIPCall[] calls, boolean video);

    String getFACNumber(String featureName);

    void setLMAuthToken(String token);

    void setStartVideoCallMuted(boolean muted);

    void changeSecurityClassificationLevel(String level);

    String[] getSecurityClassificationAllowedLevels();

    String getSecurityClassificationLevel();

    void refreshRenderers();

    void setNextCallIsEcho(boolean echo);
}
