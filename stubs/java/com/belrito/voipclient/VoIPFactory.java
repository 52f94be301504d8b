package com.belrito.voipclient;

/**
 * Stand-in for the VoIP engine SDK's entry point. The stand-in engine (SipEngineClient) has no
 * media and no network: it keeps its calls in memory and raises the events a SIP engine raises;
 * RemoteParty plays the other end of each call.
 */
public final class VoIPFactory {

    private VoIPFactory() {
    }

    /**
     * The stand-in has no FIPS-validated crypto module, so FIPS mode never turns on.
     */
    public static boolean enableFIPS(boolean enable) {
        return false;
    }

    public static String getVersion() {
        return "stand-in engine 1.0";
    }

    public static IVoIPClient createVoIPClient(BSVoIPConfig config, boolean pushEnabled, IVoIPDelegate delegate,
            IExternalStorage storage) throws Exception {
        if (config == null || !(delegate instanceof IVoIPDelegate.LooperDelegate)) {
            throw new IllegalArgumentException("config and a delegate from IVoIPDelegate.Factory are required");
        }
        return new SipEngineClient(config, pushEnabled, (IVoIPDelegate.LooperDelegate) delegate, storage);
    }
}
