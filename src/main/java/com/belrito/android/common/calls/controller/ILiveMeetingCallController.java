package com.belrito.android.common.calls.controller;

import com.belrito.android.common.feature.CallInfoLoader;

/**
 * The calling module for a live meeting: configured without an account, it dials one meeting.
 */
public interface ILiveMeetingCallController {

    void configureLiveMeeting(CallInfoLoader infoLoader, Class<?> startActivity, String meetingName);

    void startVoIPCall(String privateSettings, String sipUri, String token, boolean startWithAudioOnly);

    void disconnectSip();

    void muteVideo(boolean activate);

    void swapCamera();
}
