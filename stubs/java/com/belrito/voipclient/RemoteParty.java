package com.belrito.voipclient;

/**
 * Part of the VoIP engine stand-in: plays the other end of the calls, for a test or the start.
 * Each action makes the engine raise the event a SIP engine raises for it.
 */
public final class RemoteParty {

    private RemoteParty() {
    }

    /**
     * A call from the given address rings in on the registered account; returns its call id.
     */
    public static int ringIn(String from, boolean video) {
        for (int i = SipEngineClient.CLIENTS.size() - 1; i >= 0; i--) {
            SipEngineClient client = SipEngineClient.CLIENTS.get(i);
            if (client.getConnectionState() == 2) {
                return client.ringIn(from, video).getCallID();
            }
        }
        throw new IllegalStateException("no registered account");
    }

    /** The recording server's mode for an account (user@domain): in "always" and "always-pause-resume" it records each of its calls once connected. */
    public static void setRecordingMode(String account, String mode) {
        SipEngineClient.RECORDING_MODES.put(account, mode);
    }

    /** The callee answers an outgoing call. */
    public static void answer(int callId) {
        call(callId).answer();
    }

    /** The remote side asks to add video to a call. */
    public static void requestVideo(int callId) {
        call(callId).requestVideo();
    }

    /** The remote side accepts or declines the app's request to add video to a call. */
    public static void answerVideo(int callId, boolean accept) {
        call(callId).answerVideo(accept);
    }

    /**
     * A live call of any account, or null.
     */
    public static SipEngineCall call(int callId) {
        for (SipEngineClient client : SipEngineClient.CLIENTS) {
            SipEngineCall call = client.calls.get(callId);
            if (call != null) {
                return call;
            }
        }
        return null;
    }

    /**
     * The live call with the highest id (the one started last), or null.
     */
    public static SipEngineCall lastCall() {
        SipEngineCall last = null;
        for (SipEngineClient client : SipEngineClient.CLIENTS) {
            for (SipEngineCall call : client.calls.values()) {
                if (last == null || call.getCallID() > last.getCallID()) {
                    last = call;
                }
            }
        }
        return last;
    }
}
