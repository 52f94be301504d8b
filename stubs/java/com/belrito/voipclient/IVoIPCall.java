package com.belrito.voipclient;

import android.view.View;
import android.widget.RelativeLayout;

/**
 * Stand-in for the VoIP engine SDK's call: call control on one SIP dialog. The stand-in engine has
 * no media, so the media and view members only keep their state.
 */
public interface IVoIPCall {

    /**
     * Result of a hold or resume request: 0 done, 1 already in that state, 2 failed.
     */
    interface HoldResumeFinish {
        void Complete(int result);
    }

    int getCallID();

    IUri callUri();

    boolean isStartedVideo();

    /** Accepts an incoming call or a video invite: 0 audio, 1 video. */
    void acceptCall(int mediaType);

    void rejectCall();

    void endCall();

    void holdCall(HoldResumeFinish listener);

    void resumeCall(HoldResumeFinish listener);

    void transferCallToUri(IUri target);

    void transferCallToCall(IVoIPCall target);

    void sendDtmfSymbol(char symbol);

    void muteAudio();

    void unmuteAudio();

    void muteVideo();

    void unmuteVideo();

    void swapCamera();

    boolean rotateCamera(int rotation);

    void upgradeCallToVideo();

    void downgradeCallToAudio();

    void setLocalViewHolder(RelativeLayout holder);

    void setRemoteViewHolder(RelativeLayout holder);

    void setRemoteViewClickListener(View.OnClickListener listener);

    void setRemoteViewZoomEnabled(boolean enabled);

    void startCallRecording();

    void stopCallRecording();

    void pauseCallRecording();

    void resumeCallRecording();
}
