/*
 * Callbacks a call controller drives toward the screen of a SIP call: state changes such as
 * ringing, established, hold, resume and end; the video upgrade, start, stop and removal; and
 * refreshes of the timer, quality, mute, audio source and background calls.
 */
package com.belrito.android.common.calls.controller;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.sip.VideoUpgradeCallback;

/**
 * The SIP call screen's side of CallController (CallFragment implements it).
 */
public interface CallEventsListener {

    void callEstablished(Call call, boolean hasBackgroundCalls);

    void onCallStatusIncall(boolean isFac, boolean firstEstablished);

    void onCallStatusCallingOrRinging(boolean isCalling, Call call);

    void onCallStatusHold(boolean isRemoteHold);

    void onCallStatusEarlyMedia(Call call);

    void onCallStatusResume();

    void onCallStatusEndRequested();

    void onCallStatusHandover();

    void onLastCallTerminated(boolean isRejected);

    void createVideoAcceptDialog(Call call, VideoUpgradeCallback callback);

    void removeVideoAcceptDialog();

    void downgradedToAudio();

    void onVideoRemoved(Call call);

    void removeVideoLayout();

    void updateVideoLayout(Call call);

    void videoStarted();

    void onVideoStarted();

    void onVideoStopped();

    void dismissCallDialogs();

    /**
     * Same signature as IAudioController.SpeakerphoneListener.onSpeakerPhoneSwitched.
     */
    void onSpeakerPhoneSwitched(boolean isEnabled);

    void onTimeChanged(String time);

    void rebuildBackgroundCalls(Call backgroundCall);

    void refreshCallFunctions();

    void updateAudioSourceUI();

    void updateBackgroundView(Call backgroundCall, Call foregroundCall);

    void updateCallHoldAndVideoButtons(Call call);

    void updateCallQuality(int level, boolean isVideo);

    void updateCallsUI(Call call, boolean isOtherCall);

    void updateDebugText(String text);

    void updateMuteUIControls(boolean isMuted);
}
