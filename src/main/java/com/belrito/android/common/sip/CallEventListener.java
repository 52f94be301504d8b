/*
 * Callbacks through which SipCallManager reports changes in its calls to CallController. They
 * cover the call lifecycle, hold and resume, video invites, and the outcomes of waiting-call,
 * swap, transfer, conference and handover operations.
 */
package com.belrito.android.common.sip;

import com.belrito.android.common.calls.Call;

/**
 * What SipCallManager reports of its calls (CallController listens).
 */
public interface CallEventListener {

    void onNewIncomingCall(Call call);

    void onNewOutgoingCall(Call call);

    void onCallEstablished(Call call);

    void onCallTerminated(boolean isRejected, Call call);

    void onEarlyMediaReceived(Call call);

    void onCallUpdated(Call call);

    void onCallRinging();

    void onCallInfoGathered(Call call);

    void onMobileCallEnded();

    void onCallQualityChanged(int level);

    void onVideoCallChangeDebugText(String text);

    void onExecuteCurrentCallHold();

    void onExecuteCurrentCallResume();

    void onRemoteHold();

    void onRemoteResume();

    void onVideoInviteAnswered(Call call, boolean isFinished);

    /**
     * The answer comes back through the callback's onAccepted or onRejected rather than as a
     * return value, so the listener can wait for the user.
     */
    void askForVideoUpgrade(Call call, VideoUpgradeCallback callback);

    void onDowngradedToAudio();

    void onClearVideoInvite();

    /**
     * backgroundCall and foregroundCall give both calls after the change; onCallAdded and
     * onSwapSuccess take the same pair.
     */
    void onAcceptWaitingCallSuccess(Call backgroundCall, Call foregroundCall);

    void onAcceptWaitingCallFailed();

    void onCallAdded(Call backgroundCall, Call foregroundCall);

    void onSwapFailed();

    void onSwapSuccess(Call backgroundCall, Call foregroundCall);

    void onTransferFailed();

    void onCreateConferenceSuccess();

    void onCreateConferenceFailed();

    void onAddConferenceParticipantSuccess();

    void onAddConferenceParticipantFailed();

    void onStartHandover();

    void onHandoverCompleted();
}
