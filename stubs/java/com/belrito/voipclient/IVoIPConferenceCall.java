package com.belrito.voipclient;

/**
 * Stand-in for the VoIP engine SDK's conference call: a call that more parties can join.
 */
public interface IVoIPConferenceCall extends IVoIPCall {

    void addParticipantToConferenceWithCalls(IVoIPCall[] calls);

    void addParticipantToConferenceWithUris(IUri[] uris);
}
