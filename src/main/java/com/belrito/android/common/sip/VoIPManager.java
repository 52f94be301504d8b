/*
 * Manages up to two VoIP clients built from one configuration: a registered client (voipClient)
 * and an optional regless one (oneTimeVoipClient), created only while the UC configuration enables
 * regless calling. Each client has its own delegate, both running on a shared looper thread, and
 * its own preference store. activeClient points at whichever client connectSip or
 * connectSipRegless last selected, and most call-control methods route through it. Push handling,
 * feature-code lookups, URI creation and answering incoming calls go to voipClient instead. The
 * expected order is construct, init, then connectSip or connectSipRegless before any call control;
 * unload releases everything and init must run again.
 */
package com.belrito.android.common.sip;

import android.view.View;
import android.widget.RelativeLayout;

import com.belrito.android.util.AppLog;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.common.prefs.AppSettings;
import com.belrito.android.theme.LooperThread;
import com.belrito.android.theme.PreferenceExternalStorage;
import com.belrito.voipclient.BSVoIPConfig;
import com.belrito.voipclient.IExternalStorage;
import com.belrito.voipclient.IUri;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.IVoIPClient;
import com.belrito.voipclient.IVoIPConferenceCall;
import com.belrito.voipclient.IVoIPDelegate;
import com.belrito.voipclient.VoIPFactory;
import com.belrito.xsicore.XsiSettings;

import java.util.HashMap;

/**
 * Abstraction layer for SIP functionality.
 */
public final class VoIPManager {

    // ##################### Constants #####################
    private static final String                    TAG                   = "VoIPManager";

    // ##################### Members #####################
    private static final IExternalStorage           externalStorage = new PreferenceExternalStorage("reg");

    /**
     * Separate "regLess" preference store, so the regless client's persisted data stays apart from
     * the registered client's "reg" store.
     */
    private static final IExternalStorage           regLessexternalStorage = new PreferenceExternalStorage("regLess");

    /**
     * Created by init and released by init or unload; isInitialized reports whether it exists.
     */
    private IVoIPClient voipClient;

    /**
     * Exists only while regless calling was enabled when init or updateConfig last ran; otherwise
     * null.
     */
    private IVoIPClient oneTimeVoipClient;

    /**
     * Either one of the two clients or null. It is set by connectSip or connectSipRegless and
     * cleared by init, unload, and by updateConfig when regless calling is turned off while the
     * regless client is active.
     */
    private IVoIPClient activeClient;

    /**
     * Its looper is handed to both delegates, so events from both clients are delivered on this
     * one thread.
     */
    private LooperThread looperThread = new LooperThread("VoIPManagerLooperThread");

    /**
     * Both delegates are created once in the constructor and reused by every client init creates,
     * so their handlers stay registered across re-initialisation.
     */
    private IVoIPDelegate voipDelegate;

    private IVoIPDelegate oneTimeVoipDelegate;

    public boolean isInitialized() {
        return voipClient != null;
    }

    /**
     * Constructor.
     */
    public VoIPManager() {
        // Started first because both delegates below are built from this thread's looper.
        looperThread.start();
        voipDelegate = IVoIPDelegate.Factory.createDelegate(looperThread.getThreadLooper());
        // Registered-client events go to CallEventHandler, and regless-client events go to
        // OneTimeCallEventHandler below.
        voipDelegate.registerHandler(new CallEventHandler());
        oneTimeVoipDelegate = IVoIPDelegate.Factory.createDelegate(looperThread.getThreadLooper());
        oneTimeVoipDelegate.registerHandler(new OneTimeCallEventHandler());
    }

    /**
     * True only when voipClient exists and its connection state equals 2; before init it returns
     * false without logging.
     */
    public boolean isSipConnected() {
        boolean result = false;
        if(voipClient != null) {
            int conState = voipClient.getConnectionState();
            result = (conState == 2);
            AppLog.logDebug(TAG, "[reconnectSip] isSipConnected " + result + " conState " + conState);
        }
        return result;
    }

    /**
     * Same test as isSipConnected, applied to the regless client.
     */
    public boolean isOneTimeVoipReady() {
        boolean result = false;
        if(oneTimeVoipClient != null) {
            int conState = oneTimeVoipClient.getConnectionState();
            result = (conState == 2);
            AppLog.logDebug(TAG, "[reconnectSip] isOneTimeVoipReady " + result + " conState " + conState);
        }
        return result;
    }

    /**
     * Returns the feature access code the registered client reports for the named service, or null
     * before init. The three getters below follow the same pattern with other service names.
     */
    public String getFacPNRetrieve() {
        String result = null;
        if(voipClient != null) {
            result = voipClient.getFACNumber("Push Notification Retrieval");
        }
        return result;
    }

    public String getFacCallPull() {
        String result = null;
        if(voipClient != null) {
            result = voipClient.getFACNumber("Call Retrieve");
        }
        return result;
    }

    public String getFacCallPark() {
        String result = null;
        if(voipClient != null) {
            result = voipClient.getFACNumber("Call Park");
        }
        return result;
    }

    public String getFacCallRetrieve() {
        String result = null;
        if(voipClient != null) {
            result = voipClient.getFACNumber("Call Park Retrieve");
        }
        return result;
    }

    /**
     * Pushes a rebuilt config into the existing clients without recreating them; init must have
     * run first. Any exception is caught and logged, so callers get no failure signal.
     */
    public void updateConfig(String username, String password, String domain) {
        try {
            XsiSettings xsiSettings = XsiCallManager.createXsiSettings();
            BSVoIPConfig voipConfig = new BSVoIPConfig(username, password, domain, xsiSettings);
            voipClient.updateConfig(voipConfig);
            // Regless enabled: create the regless client if it is missing, otherwise refresh its
            // invite mode and config in place.
            if(CallController.getInstance().getUCConfiguration().isReglessCallingEnabled()){
                if(oneTimeVoipClient == null) {
                    initOneTimeVoipClient(voipConfig);
                    // A client created on this path gets the Wi-Fi-only setting here, because
                    // init's setVOIPOverCellularState call does not run on this path.
                    oneTimeVoipClient.setCallsOnWiFiOnly(!AppSettings.isVoipOverCellularEnabled());
                } else {
                    // Invite mode 0 when always allowed, otherwise 2. initOneTimeVoipClient sets
                    // only the 0 case and leaves the client's own default otherwise.
                    if(CallController.getInstance().getUCConfiguration().isReglessInvitesAlwaysAllowed()){
                        oneTimeVoipClient.setReglessInvites(0);
                    }else{
                        oneTimeVoipClient.setReglessInvites(2);
                    }
                    oneTimeVoipClient.updateConfig(voipConfig);
                }
            }else{
                // Cleared before release so activeClient never refers to a released client; a
                // later connectSip is needed to restore call control.
                if(activeClient == oneTimeVoipClient){
                    activeClient = null;
                }
                releaseOneTimeVoipClient();
            }
        } catch (Exception ex) {
            AppLog.logException(TAG, "Can't intit sip with new config", ex);
        }

    }

    /**
     * Factory exceptions propagate to the catch in init or updateConfig.
     */
    private void initOneTimeVoipClient(BSVoIPConfig voipConfig) throws Exception {
        oneTimeVoipClient = VoIPFactory.createVoIPClient(voipConfig, voipConfig.isVoIPPushNotificationsEnabled(), oneTimeVoipDelegate, regLessexternalStorage);
        if(CallController.getInstance().getUCConfiguration().isReglessInvitesAlwaysAllowed()){
            oneTimeVoipClient.setReglessInvites(0);
        }
    }

    /**
     * Initializes {@link #voipClient}.
     */
    public boolean init(String username, String password, String domain) {
        // Stays false if any step throws. In that case voipClient may already have been replaced
        // while the regless client is missing.
        boolean result = false;
        try {
            XsiSettings xsiSettings = XsiCallManager.createXsiSettings();
            BSVoIPConfig voipConfig = new BSVoIPConfig(username, password, domain, xsiSettings);
            // Cleared first so no call control reaches a client about to be released; connectSip
            // or connectSipRegless must follow init.
            activeClient = null;
            if(voipClient != null){
                // The old client is released before its replacement is created, so two registered
                // clients never coexist.
                voipClient.release();
                voipClient = null;
            }
            voipClient = VoIPFactory.createVoIPClient(voipConfig,
                voipConfig.isVoIPPushNotificationsEnabled(),
                voipDelegate, externalStorage);

            // The regless client is always dropped and then recreated only if enabled, so it
            // always matches the new config.
            releaseOneTimeVoipClient();
            if(CallController.getInstance().getUCConfiguration().isReglessCallingEnabled()) {
                initOneTimeVoipClient(voipConfig);
            }
            // Enable/Disable VoIP over cellular
            setVOIPOverCellularState(AppSettings.isVoipOverCellularEnabled());
            result = true;
        } catch (Exception ex) {
            AppLog.logException(TAG, "Error", ex);
        }
        AppLog.logDebug(TAG, "[reconnectSip] initSip " + result);
        return result;
    }

    /**
     * Makes the registered client active even when signIn fails, and returns signIn's result.
     * Before init, activeClient becomes null and the method returns false.
     */
    public boolean connectSip() {
        boolean result = false;
        activeClient = voipClient;
        if(activeClient != null) {
            result = activeClient.signIn();
        }
        AppLog.logDebug(TAG, "[reconnectSip] connectSip " + result);
        return result;
    }

    /**
     * Signs in again unless SIP is already connected or connecting.
     */
    public void reconnectSip() {
        if(voipClient != null) {
            int conState = voipClient.getConnectionState();
            // Signs in for any state other than 4, 2 or 1. Unlike connectSip, it leaves
            // activeClient unchanged.
            if(conState != 4 && conState != 2 && conState != 1) {
                voipClient.signIn();
            }
        }
    }

    /**
     * After this, isInitialized is false and init must run again before any other use.
     */
    public void unload() {
        if(voipClient != null) {
            voipClient.release();
            voipClient = null;
        }
        releaseOneTimeVoipClient();
        activeClient = null;
    }

    private void releaseOneTimeVoipClient() {
        if(oneTimeVoipClient != null) {
            oneTimeVoipClient.release();
            oneTimeVoipClient = null;
        }
    }

    /**
     * Signs out without releasing the client or touching activeClient, so connectSip can sign in
     * again without init.
     */
    public boolean disconnectSip() {
        boolean result = false;
        if(voipClient != null) {
            result = voipClient.signOut();
        }
        return result;
    }

    /**
     * Only the registered client handles pushes; returns false before init.
     */
    public boolean onPushNotification(HashMap<String, String> notification) {
        boolean result = false;
        if(voipClient != null) {
            result = voipClient.handlePushNotification(notification);
        }
        return result;
    }

    /**
     * Creates a new instance of {@link IUri}.
     * 
     * @param uri An URI to create the instance with.
     * @return New {@code IUri} or {@code null} if VoIP Client is not initiated.
     */
    IUri createUri(String uri) {
        return voipClient != null ? voipClient.createUri(uri) : null;
    }

    /**
     * Requires init; there is no null check on voipClient.
     */
    public void setLMAuthToken(String auth) {
        voipClient.setLMAuthToken(auth);
    }

    /**
     * Applies to the active client, so it must follow connectSip or connectSipRegless.
     */
    public void setInitialMuteVideo(boolean isMuted) {
        activeClient.setStartVideoCallMuted(isMuted);
    }

    public void muteVideo(int callPeerId, boolean mute){
        // The call is looked up again for the mute action; an unknown id is ignored.
        if(activeClient.getCall(callPeerId) != null){
            if(mute){
                activeClient.getCall(callPeerId).muteVideo();
            }else{
                activeClient.getCall(callPeerId).unmuteVideo();
            }
        }
    }

    public void swapCamera(int callPeerId) {
        IVoIPCall call = activeClient.getCall(callPeerId);
        if (call != null) {
            call.swapCamera();
        }
    }

    public void transferCall(int callPeerId, String number) {
        IVoIPCall call = activeClient.getCall(callPeerId);
        if (call != null) {
            // The number becomes a URI through createUri, which always uses the registered client,
            // even when the regless client is active.
            call.transferCallToUri(createUri(number));
        }
    }

    public void transferCall(int callPeerId, int transferToId) {
        IVoIPCall call = activeClient.getCall(callPeerId);
        if (call != null) {
            // Both the call being transferred and the target are looked up on the active client.
            call.transferCallToCall(activeClient.getCall(transferToId));
        }
    }

    public void holdCallWithListener(int callPeerId, IVoIPCall.HoldResumeFinish listener) {
        IVoIPCall call = activeClient.getCall(callPeerId);
        if (call != null) {
            call.holdCall(listener);
        }
    }

    /**
     * Accepts an incoming audio call.
     * 
     * @param callPeerId Id of the call to accept.
     */
    public void acceptIncomingAudioCall(int callPeerId) {
        // Uses voipClient, not activeClient, so calls on the regless client are not reached here.
        // Value 0 here and 1 in the video variant match what startOutgoingCall passes for audio
        // and video.
        IVoIPCall call = voipClient.getCall(callPeerId);
        if (call != null) {
            call.acceptCall(0);
        }
    }

    public void acceptIncomingVideoCall(int callPeerId) {
        IVoIPCall call = voipClient.getCall(callPeerId);
        if (call != null) {
            call.acceptCall(1);
        }
    }

    /**
     * Rejects an incoming call.
     * 
     * @param callPeerId Id of the call to reject.
     */
    public void rejectCall(int callPeerId) {
        // Of the accept and reject methods, only rejectCall tolerates an uninitialised manager.
        if(voipClient != null){
            IVoIPCall call = voipClient.getCall(callPeerId);
            if (call != null) {
                call.rejectCall();
            }
        }
    }

    /**
     * Ends an active call.
     * 
     * @param callPeerId Id of the call to end.
     */
    public void hangupCall(int callPeerId) {
        IVoIPCall call = activeClient.getCall(callPeerId);
        if (call != null) {
            call.endCall();
        }
    }

    /**
     * Audio-mute an active call.
     * 
     * @param callPeerId Id of the call to mute.
     */
    public void muteCall(int callPeerId) {
        IVoIPCall call = activeClient.getCall(callPeerId);
        if (call != null) {
            call.muteAudio();
        }
    }

    /**
     * Unmutes an active call.
     * 
     * @param callPeerId Id of the call to unmute.
     */
    public void unmuteCall(int callPeerId) {
        IVoIPCall call = activeClient.getCall(callPeerId);
        if (call != null) {
            call.unmuteAudio();
        }
    }

    /**
     * Sends a DTMF tone for an active call.
     * 
     * @param callPeerId Id of the call to send the DTMF tone.
     * @param dtmf DTMF tone to send.
     */
    public void sendDTMF(int callPeerId, char dtmf) {
        IVoIPCall call = activeClient.getCall(callPeerId);
        if (call != null) {
            call.sendDtmfSymbol(dtmf);
        }
    }

    public boolean rotateCamera(int callPeerId, int cameraId) {
        boolean result = false;
        IVoIPCall call = activeClient.getCall(callPeerId);
        if (call != null) {
            result = call.rotateCamera(cameraId);
        }
        return result;
    }

    /**
     * Starts an outbound call.
     * 
     * @param callee URI of the callee.
     * @param videoCall Whether to start the call with video.
     * @return The newly started call.
     */
    public IVoIPCall startOutgoingCall(String callee, boolean videoCall) {
        // For example, videoCall=true passes 1 and false passes 0; the call object comes straight
        // from the active client.
        return activeClient.startCallWithUri(callee, videoCall ? 1 : 0);
    }

    public void rejectVideoInvite(int callPeerId) {
        IVoIPCall call = activeClient.getCall(callPeerId);
        if (call != null) {
            // Answers the invite with the audio value 0, the same as acceptIncomingAudioCall.
            call.acceptCall(0);
        }
    }

    public void acceptVideoInvite(int callPeerId) {
        IVoIPCall call = activeClient.getCall(callPeerId);
        if (call != null) {
            call.acceptCall(1);
        }
    }

    public void removeVideo(int callPeerId) {
        IVoIPCall call = activeClient.getCall(callPeerId);
        if (call != null) {
            call.downgradeCallToAudio();
        }
    }

    public void addVideo(int callPeerId) {
        IVoIPCall call = activeClient.getCall(callPeerId);
        if (call != null) {
            call.upgradeCallToVideo();
        }
    }

    public void resumeCall(int callPeerId, IVoIPCall.HoldResumeFinish listener) {
        IVoIPCall call = activeClient.getCall(callPeerId);
        if(call != null){
            call.resumeCall(listener);
        }
    }

    public void addParticipantToConferenceWithID(int callPeerId, int[] peerIdsToAdd) {
        // Entries for unknown ids remain null. The target call is cast to the conference type, so
        // callPeerId must name a conference call.
        IVoIPCall[] voipCalls = new IVoIPCall[peerIdsToAdd.length];
        for (int i = 0; i < peerIdsToAdd.length; i++) {
            voipCalls[i] = activeClient.getCall(peerIdsToAdd[i]);
        }
        IVoIPConferenceCall call = (IVoIPConferenceCall) activeClient.getCall(callPeerId);
        call.addParticipantToConferenceWithCalls(voipCalls);
    }

    public void addParticipantToConferenceWithURI(int callPeerId, IUri[] urisPeerIdsToAdd) {
        // Same cast as above: callPeerId must identify a conference call.
        IVoIPConferenceCall call = (IVoIPConferenceCall) activeClient.getCall(callPeerId);
        call.addParticipantToConferenceWithUris(urisPeerIdsToAdd);
    }

    public void sendSecurityClassificationLevel(String level) {
        activeClient.changeSecurityClassificationLevel(level);
    }

    public void clearVideoViews(int id) {
        // Null holders and listener detach the views from the call.
        setVideoViews(id, null, null, null);
    }

    public void setVideoViews(int callPeerId, RelativeLayout localViewHolder, RelativeLayout remoteViewHolder, View.OnClickListener remoteViewListener) {
        IVoIPCall call = activeClient.getCall(callPeerId);

        if (call == null) {
            return;
        }

        call.setLocalViewHolder(localViewHolder);
        call.setRemoteViewHolder(remoteViewHolder);
        call.setRemoteViewClickListener(remoteViewListener);
        call.setRemoteViewZoomEnabled(CallController.getInstance().isVideoRemoteViewZoomEnabled());

        // Called after all four setters so the renderers pick up the new holders together.
        activeClient.refreshRenderers();
    }

    public void setNextCallIsEcho() {
        activeClient.setNextCallIsEcho(true);
    }

    /**
     * Applies to every client that exists, and the Wi-Fi-only flag is the inverse of the argument.
     * For example, enabled=false calls setCallsOnWiFiOnly(true) on both.
     */
    public void setVOIPOverCellularState(boolean enabled) {
        if (voipClient != null) {
            voipClient.setCallsOnWiFiOnly(!enabled);
        }

        if (oneTimeVoipClient != null) {
            oneTimeVoipClient.setCallsOnWiFiOnly(!enabled);
        }
    }

    public IVoIPConferenceCall startConferenceCallWithUris(int callPeerId, IUri[] recipients, boolean videoEnabled) {
        // The existing call looked up by callPeerId is passed as the base the recipients join.
        return activeClient.startConferenceCallWithUris(activeClient.getCall(callPeerId), recipients, videoEnabled);
    }

    public IVoIPConferenceCall startConferenceCallWithCalls(int callPeerId, int[] recipientIds, boolean videoEnabled) {
        // Ids with no matching call leave null entries in the recipients array.
        IVoIPCall[] recipients = new IVoIPCall[recipientIds.length];
        for (int i = 0; i < recipients.length; i++) {
            recipients[i] = activeClient.getCall(recipientIds[i]);
        }

        return activeClient.startConferenceCallWithCalls(activeClient.getCall(callPeerId), recipients, videoEnabled);
    }

    public void startCallRecording(int callPeerId) {
        // The four recording methods are the only call-control methods that do nothing when no
        // client is active.
        if (activeClient != null) {
            IVoIPCall call = activeClient.getCall(callPeerId);
            if (call != null) {
                call.startCallRecording();
            }
        }
    }

    public void stopCallRecording(int callPeerId) {
        if (activeClient != null) {
            IVoIPCall call = activeClient.getCall(callPeerId);
            if (call != null) {
                call.stopCallRecording();
            }
        }
    }

    public void pauseCallRecording(int callPeerId) {
        if (activeClient != null) {
            IVoIPCall call = activeClient.getCall(callPeerId);
            if (call != null) {
                call.pauseCallRecording();
            }
        }
    }

    public void resumeCallRecording(int callPeerId) {
        if (activeClient != null) {
            IVoIPCall call = activeClient.getCall(callPeerId);
            if (call != null) {
                call.resumeCallRecording();
            }
        }
    }

    public void forceUpdateNetworkState() {
        if (voipClient != null) {
            // Only the registered client is told to refresh its network state.
            voipClient.forceUpdateNetworkState();
        }
    }

    /** Whether a client takes call control: init clears it until connectSip or connectSipRegless runs. */
    public boolean hasActiveClient() {
        return activeClient != null;
    }

    public String[] getSecurityClassificationAllowedLevels(){
        // Requires an active client, as does the level getter below.
        return activeClient.getSecurityClassificationAllowedLevels();
    }

    public String getSecurityClassificationLevel(){
        return activeClient.getSecurityClassificationLevel();
    }

    public void connectSipRegless() {
        // Switches call control to the regless client even when it is null. The sign-in result is
        // only logged, not returned.
        activeClient = oneTimeVoipClient;
        if(activeClient != null) {
            boolean result = activeClient.signIn();
            AppLog.logDebug(TAG, "[reconnectSip] connectSipRegless " + result);
        }
    }

    public void disconnectSipRegless() {
        // Signs out the regless client but leaves activeClient pointing at it.
        if(oneTimeVoipClient != null) {
            boolean result = oneTimeVoipClient.signOut();
            AppLog.logDebug(TAG, "[reconnectSip] disconnectSipRegless " + result);
        }
    }

}
