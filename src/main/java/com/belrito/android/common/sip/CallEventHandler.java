/*
 * Receives the VoIP engine's callbacks and passes each to the current SipCallManager, looked up
 * afresh on every event through CallController's singleton. A call event that arrives with no
 * controller or manager is dropped, except an incoming call, which is rejected. Around the call
 * events it starts and stops the ringtone, ringback and vibration through CallController.
 * Registration state goes to SipConnectionManager, recording state to CallRecordingManager, and
 * the account's classification levels to SecurityClassificationManager. OneTimeCallEventHandler
 * subclasses it and changes only how connection state is handled.
 */
package com.belrito.android.common.sip;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.connection.SipConnectionManager;
import com.belrito.android.common.feature.CallRecordingManager;
import com.belrito.android.util.AppLog;
import com.belrito.voipclient.IUri;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.IVoIPConferenceCall;
import com.belrito.voipclient.IVoIPDelegate;

/**
 * Turns the VoIP engine's events (on VoIPManager's looper thread) into SipCallManager's engine
 * entry points, the registration state into SipConnectionManager, and starts and stops the ring
 * tones with the calls; the account's classification levels go to SecurityClassificationManager.
 */
class CallEventHandler implements IVoIPDelegate.EventHandler {

    /**
     * Protected so that OneTimeCallEventHandler logs under the same tag.
     */
    protected static final String TAG = AppLog.getCoreTag(CallEventHandler.class);

    /**
     * Looked up on every event rather than cached, so events follow whichever controller and
     * manager exist at the time; returns null when either is missing.
     */
    private static SipCallManager calls() {
        CallController controller = CallController.getInstance();
        return controller == null ? null : controller.getSipCallManager();
    }

    @Override
    public void onConnectionStateChanged(int state) {
        AppLog.logDebug(TAG, "registration state " + state);
        CallController controller = CallController.getInstance();
        SipConnectionManager connectionManager = controller == null ? null : controller.getSipConnectionManager();
        if (connectionManager != null) {
            connectionManager.onRegistrationStateChanged(state);
        }
    }

    @Override
    public void onIncomingCall(IVoIPCall call, boolean isVideo) {
        SipCallManager calls = calls();
        if (calls == null) {
            // With no manager to own the call, it is rejected at once and no ringtone starts.
            call.rejectCall();
            return;
        }
        calls.onIncomingCall(call, isVideo);
        // a call that was turned away is no longer held by SipCallManager and does not ring
        if (calls.getCall(call.getCallID()) != null) {
            // it waits a second for Bluetooth, so not on the engine's thread
            new Thread("RingtoneThread") {
                @Override
                public void run() {
                    CallController.getInstance().startRingtoneAndVibration();
                }
            }.start();
        }
    }

    @Override
    public void onCallRinging(IVoIPCall call) {
        SipCallManager calls = calls();
        // Ringback plays only for a call the manager holds.
        if (calls != null && calls.getCall(call.getCallID()) != null) {
            CallController.getInstance().startRingBack();
        }
    }

    @Override
    public void onCallEarlyMedia(IVoIPCall call) {
        SipCallManager calls = calls();
        if (calls != null) {
            // Early media means the far end now sends its own audio, so the local ringback stops.
            // The tone stops whether or not the manager still tracks this call.
            CallController.getInstance().stopRingBack();
            calls.startEarlyMedia(call.getCallID());
        }
    }

    @Override
    public void onOutgoingCallAccepted(IVoIPCall call) {
        SipCallManager calls = calls();
        if (calls != null) {
            // The tone stops whether or not the manager still tracks this call.
            CallController.getInstance().stopRingBack();
            calls.onOutgoingCallAccepted(call);
        }
    }

    @Override
    public void onCallStarted(IVoIPCall call) {
        SipCallManager calls = calls();
        if (calls != null) {
            // Stopped for any started call, incoming or outgoing, before the manager is told.
            CallController.getInstance().stopRingtone();
            calls.onCallStarted(call);
        }
    }

    @Override
    public void onCallEnded(IVoIPCall voipCall, int reason) {
        SipCallManager calls = calls();
        if (calls == null) {
            return;
        }
        // The call's state is read here, before the switch below reports the end to the manager.
        int callId = voipCall.getCallID();
        Call call = calls.getCall(callId);
        if (call != null && !call.isAccepted()) {
            // ringing in or out: the ringtone or ringback ends with it
            CallController.getInstance().stopRingtone();
        }
        // Each end reason picks exactly one manager entry point, and any reason not listed goes to
        // onCallTerminated. Example: END_BUSY calls only onOutgoingCallBusy.
        switch (reason) {
            case END_REJECTED:
                calls.onOutgoingCallRejected(callId);
                break;
            case END_BUSY:
                calls.onOutgoingCallBusy(callId);
                break;
            case END_COMPLETED_ELSEWHERE:
                calls.onCallCompletedElsewhere(callId);
                break;
            case END_RING_SPLASH:
                calls.onCallRingSplash(callId);
                break;
            default:
                calls.onCallTerminated(callId);
                break;
        }
    }

    @Override
    public void onRemoteHold(IVoIPCall call) {
        SipCallManager calls = calls();
        if (calls != null) {
            calls.onRemoteHold(call.getCallID());
        }
    }

    @Override
    public void onRemoteResume(IVoIPCall call) {
        SipCallManager calls = calls();
        if (calls != null) {
            calls.onRemoteResume(call.getCallID());
        }
    }

    @Override
    public void onTransferResult(IVoIPCall call, boolean success) {
        SipCallManager calls = calls();
        if (calls == null) {
            return;
        }
        // Only the outcome is passed on; the call argument is not used.
        if (success) {
            calls.onTransferSuccess();
        } else {
            calls.onTransferFailed();
        }
    }

    @Override
    public void onConferenceCreated(IVoIPConferenceCall conference) {
        SipCallManager calls = calls();
        if (calls != null) {
            calls.onConferenceCreated(conference.getCallID());
        }
    }

    @Override
    public void onConferenceCreateFailed(IVoIPCall call) {
        SipCallManager calls = calls();
        if (calls != null) {
            calls.onConferenceCreateFailed();
        }
    }

    @Override
    public void onConferenceParticipantAdded(IVoIPConferenceCall conference, IUri participant) {
        SipCallManager calls = calls();
        if (calls != null) {
            calls.onConferenceParticipantAdded();
        }
    }

    @Override
    public void onConferenceParticipantFailed(IVoIPConferenceCall conference, IUri participant) {
        SipCallManager calls = calls();
        if (calls != null) {
            // A missing participant URI is passed as an empty user name rather than null.
            calls.onConferenceParticipantFailed(participant == null ? "" : participant.getUserName());
        }
    }

    @Override
    public void onVideoUpgradeRequest(IVoIPCall call) {
        SipCallManager calls = calls();
        if (calls != null) {
            calls.onVideoUpgradeRequest(call.getCallID());
        }
    }

    @Override
    public void onVideoInviteAccepted(IVoIPCall call) {
        SipCallManager calls = calls();
        if (calls != null) {
            calls.onVideoInviteAccepted(call.getCallID());
        }
    }

    @Override
    public void onVideoUpdate(IVoIPCall call) {
        SipCallManager calls = calls();
        if (calls != null) {
            calls.onVideoUpdate(call.getCallID());
        }
    }

    @Override
    public void onRecordingStateChanged(IVoIPCall call, int state) {
        CallRecordingManager recording = CallRecordingManager.getInstance();
        // Any state other than started or paused, including unknown values, counts as stopped.
        // This path does not go through CallController, so it runs even when no controller exists.
        if (state == RECORDING_STARTED) {
            recording.onRecordingStarted();
        } else if (state == RECORDING_PAUSED) {
            recording.onRecordingPaused();
        } else {
            recording.onRecordingStopped();
        }
    }

    @Override
    public void onSecurityClassificationChanged() {
        CallController controller = CallController.getInstance();
        // With no controller, voip is null and the levels keep their previous values.
        VoIPManager voip = controller == null ? null : controller.getVoipManager();
        // the registered account's, unless it has signed out (and its client gone) since, or a new
        // client awaits connectSip, whose sign-in tells the levels again
        if (voip != null && voip.isSipConnected() && voip.hasActiveClient()) {
            controller.getSecurityClassificationManager().setClassification(
                    voip.getSecurityClassificationAllowedLevels(), voip.getSecurityClassificationLevel());
        }
    }

    @Override
    public void onCallSecurityClassificationChanged(IVoIPCall call, String level) {
        SipCallManager calls = calls();
        if (calls != null) {
            // The level string goes unchanged to the manager, for the call with this engine ID.
            calls.setCallSecurityLevel(call.getCallID(), level);
        }
    }
}
