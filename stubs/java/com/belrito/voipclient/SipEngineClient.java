package com.belrito.voipclient;

import android.util.Log;

import com.belrito.core.Logger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Part of the VoIP engine stand-in: one SIP account. Registration always succeeds for an account
 * with a user and a domain (there is no server); calls live in memory and every change is reported
 * through the delegate as a SIP engine would report it.
 */
final class SipEngineClient implements IVoIPClient {

    static final List<SipEngineClient> CLIENTS = new CopyOnWriteArrayList<>();
    private static final AtomicInteger NEXT_CALL_ID = new AtomicInteger(1);

    final IVoIPDelegate.LooperDelegate delegate;
    final Map<Integer, SipEngineCall> calls = new ConcurrentHashMap<>();
    private final IExternalStorage storage;
    private final boolean pushEnabled;
    private BSVoIPConfig config;
    private volatile int state;
    /** The classification levels the SIP server allows the account, lowest first, and the account's own. */
    private static final String[] SECURITY_LEVELS = {"UNCLASSIFIED", "CONFIDENTIAL", "SECRET"};
    private volatile String securityLevel = SECURITY_LEVELS[0];
    /** The recording server's mode for each account (user@domain) that has one: in the "always" modes it records each connected call. */
    static final Map<String, String> RECORDING_MODES = new ConcurrentHashMap<>();

    SipEngineClient(BSVoIPConfig config, boolean pushEnabled, IVoIPDelegate.LooperDelegate delegate, IExternalStorage storage) {
        this.config = config;
        this.pushEnabled = pushEnabled;
        this.delegate = delegate;
        this.storage = storage;
        CLIENTS.add(this);
    }

    private void setState(final int newState) {
        state = newState;
        Logger.log(Log.DEBUG, "SipEngine", config.user + " registration state " + newState);
        delegate.raise(h -> h.onConnectionStateChanged(newState));
    }

    @Override
    public int getConnectionState() {
        return state;
    }

    @Override
    public boolean signIn() {
        if (isEmpty(config.user) || isEmpty(config.domain)) {
            setState(3);
            return false;
        }
        setState(1);
        if (storage != null) {
            storage.storeData("registration", (config.user + "@" + config.domain).getBytes(StandardCharsets.UTF_8));
        }
        setState(2);
        delegate.raise(h -> h.onSecurityClassificationChanged());
        return true;
    }

    @Override
    public boolean signOut() {
        if (state == 0) {
            return false;
        }
        setState(4);
        for (SipEngineCall call : new ArrayList<>(calls.values())) {
            call.end(IVoIPDelegate.EventHandler.END_NORMAL);
        }
        setState(0);
        return true;
    }

    @Override
    public void release() {
        calls.clear();
        state = 0;
        CLIENTS.remove(this);
    }

    boolean recordsEachCall() {
        String mode = RECORDING_MODES.get(config.user + "@" + config.domain);
        return mode != null && mode.startsWith("always");
    }

    @Override
    public void updateConfig(BSVoIPConfig newConfig) {
        config = newConfig;
    }

    @Override
    public void setReglessInvites(int mode) {
    }

    @Override
    public void setCallsOnWiFiOnly(boolean onlyWifi) {
        // The stand-in has no network of its own, so there is no cellular path to restrict.
    }

    @Override
    public void forceUpdateNetworkState() {
        if (state == 2) {
            setState(2);
        }
    }

    /**
     * A call push is answered by retrieving the announced call: it rings in from the calling number.
     */
    @Override
    public boolean handlePushNotification(HashMap<String, String> notification) {
        if (!pushEnabled || state != 2 || notification == null) {
            return false;
        }
        String from = notification.get("callingNumber");
        if ("NewCall".equalsIgnoreCase(notification.get("type")) && !isEmpty(from)) {
            ringIn(from, false);
        }
        return true;
    }

    SipEngineCall ringIn(String from, boolean video) {
        final SipEngineCall call = new SipEngineCall(this, NEXT_CALL_ID.getAndIncrement(), createUri(from), false, video);
        calls.put(call.getCallID(), call);
        delegate.raise(h -> h.onIncomingCall(call, video));
        return call;
    }

    @Override
    public IUri createUri(String uri) {
        return uri == null ? null : SipEngineUri.parse(uri, config.domain);
    }

    @Override
    public IVoIPCall getCall(int callId) {
        return calls.get(callId);
    }

    @Override
    public IVoIPCall startCallWithUri(String uri, int mediaType) {
        if (state != 2 || isEmpty(uri)) {
            return null;
        }
        final SipEngineCall call = new SipEngineCall(this, NEXT_CALL_ID.getAndIncrement(), createUri(uri), true, mediaType == 1);
        calls.put(call.getCallID(), call);
        delegate.raise(h -> h.onCallRinging(call));
        return call;
    }

    @Override
    public IVoIPConferenceCall startConferenceCallWithUris(IVoIPCall call, IUri[] uris, boolean video) {
        return startConference(call, new IVoIPCall[0], uris, video);
    }

    @Override
    public IVoIPConferenceCall startConferenceCallWithCalls(IVoIPCall call, IVoIPCall[] others, boolean video) {
        return startConference(call, others, new IUri[0], video);
    }

    /**
     * The base call's dialog moves to the conference; merged calls end as separate dialogs.
     */
    private IVoIPConferenceCall startConference(IVoIPCall base, IVoIPCall[] others, IUri[] uris, boolean video) {
        if (!(base instanceof SipEngineCall) || !((SipEngineCall) base).isActive()) {
            delegate.raise(h -> h.onConferenceCreateFailed(base));
            return null;
        }
        calls.remove(base.getCallID());
        final SipEngineCall conference = new SipEngineCall(this, NEXT_CALL_ID.getAndIncrement(), base.callUri(), true, video);
        conference.startConference(base.callUri());
        calls.put(conference.getCallID(), conference);
        delegate.raise(h -> h.onConferenceCreated(conference));
        conference.addParticipantToConferenceWithCalls(others);
        conference.addParticipantToConferenceWithUris(uris);
        return conference;
    }

    @Override
    public String getFACNumber(String featureName) {
        // Feature access codes come from a server's device configuration; the stand-in has none.
        return null;
    }

    @Override
    public void setLMAuthToken(String token) {
    }

    @Override
    public void setStartVideoCallMuted(boolean muted) {
    }

    @Override
    public void changeSecurityClassificationLevel(final String level) {
        // an allowed level becomes the account's, and each of its calls runs at it
        if (!Arrays.asList(SECURITY_LEVELS).contains(level) || level.equals(securityLevel)) {
            return;
        }
        securityLevel = level;
        for (final SipEngineCall call : calls.values()) {
            delegate.raise(h -> h.onCallSecurityClassificationChanged(call, level));
        }
        delegate.raise(h -> h.onSecurityClassificationChanged());
    }

    @Override
    public String[] getSecurityClassificationAllowedLevels() {
        return SECURITY_LEVELS.clone();
    }

    @Override
    public String getSecurityClassificationLevel() {
        return securityLevel;
    }

    @Override
    public void refreshRenderers() {
    }

    @Override
    public void setNextCallIsEcho(boolean echo) {
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
