package com.belrito.voipclient;

import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the VoIP engine stand-in: one call (or conference) kept in memory. Its state can be read
 * back (held, muted, video and a video request waiting, DTMF sent, transfer target, participants)
 * to see what reached the engine.
 */
public final class SipEngineCall implements IVoIPConferenceCall {

    private static final int RINGING = 0;
    private static final int ACTIVE = 1;
    private static final int ENDED = 2;

    private final SipEngineClient client;
    private final int id;
    private final IUri remote;
    private final boolean outgoing;
    private int state = RINGING;
    private boolean video;
    private boolean videoInvite;
    private boolean videoOffer;
    private boolean held;
    private boolean audioMuted;
    private boolean videoMuted;
    private int recording = IVoIPDelegate.EventHandler.RECORDING_STOPPED;
    private final StringBuilder dtmf = new StringBuilder();
    private String transferTarget;
    private List<IUri> participants;

    SipEngineCall(SipEngineClient client, int id, IUri remote, boolean outgoing, boolean video) {
        this.client = client;
        this.id = id;
        this.remote = remote;
        this.outgoing = outgoing;
        this.video = video;
    }

    synchronized void startConference(IUri first) {
        state = ACTIVE;
        participants = new ArrayList<>();
        participants.add(first);
    }

    // ---- what the remote side does (RemoteParty) ----

    synchronized void answer() {
        if (outgoing && state == RINGING) {
            state = ACTIVE;
            client.delegate.raise(h -> h.onOutgoingCallAccepted(this));
            reportRecording();
        }
    }

    synchronized void end(final int reason) {
        if (state == ENDED) {
            return;
        }
        state = ENDED;
        client.calls.remove(id);
        client.delegate.raise(h -> h.onCallEnded(this, reason));
    }

    /** The remote side asks to add video to the call. */
    synchronized void requestVideo() {
        if (state == ACTIVE && !video) {
            videoInvite = true;
            client.delegate.raise(h -> h.onVideoUpgradeRequest(this));
        }
    }

    /** The remote side accepts or declines the video that the app asked to add. */
    synchronized void answerVideo(final boolean accept) {
        if (videoOffer) {
            videoOffer = false;
            video = accept;
            client.delegate.raise(h -> {
                if (accept) {
                    h.onVideoInviteAccepted(this);
                } else {
                    h.onVideoUpdate(this);
                }
            });
        }
    }

    // ---- state as the engine sees it ----

    public synchronized boolean isActive() {
        return state == ACTIVE;
    }

    public synchronized boolean isEnded() {
        return state == ENDED;
    }

    public synchronized boolean isHeld() {
        return held;
    }

    public synchronized boolean isAudioMuted() {
        return audioMuted;
    }

    /** The remote side's request to add video waits for the app's answer. */
    public synchronized boolean isVideoInvitePending() {
        return videoInvite;
    }

    public synchronized String getSentDtmf() {
        return dtmf.toString();
    }

    public synchronized String getTransferTarget() {
        return transferTarget;
    }

    /** The call's recording: IVoIPDelegate.EventHandler's RECORDING_STOPPED, _STARTED or _PAUSED. */
    public synchronized int getRecordingState() {
        return recording;
    }

    public synchronized List<IUri> getParticipants() {
        return participants == null ? new ArrayList<>() : new ArrayList<>(participants);
    }

    // ---- IVoIPCall ----

    @Override
    public int getCallID() {
        return id;
    }

    @Override
    public IUri callUri() {
        return remote;
    }

    @Override
    public synchronized boolean isStartedVideo() {
        return video;
    }

    @Override
    public synchronized void acceptCall(int mediaType) {
        if (!outgoing && state == RINGING) {
            state = ACTIVE;
            video = video && mediaType == 1;
            client.delegate.raise(h -> h.onCallStarted(this));
            reportRecording();
        } else if (videoInvite) {
            // answer to the remote side's video upgrade request
            videoInvite = false;
            video = mediaType == 1;
        }
    }

    @Override
    public void rejectCall() {
        end(IVoIPDelegate.EventHandler.END_NORMAL);
    }

    @Override
    public void endCall() {
        end(IVoIPDelegate.EventHandler.END_NORMAL);
    }

    @Override
    public void holdCall(HoldResumeFinish listener) {
        holdOrResume(true, listener);
    }

    @Override
    public void resumeCall(HoldResumeFinish listener) {
        holdOrResume(false, listener);
    }

    private synchronized void holdOrResume(boolean hold, final HoldResumeFinish listener) {
        final int result;
        if (state != ACTIVE) {
            result = 2;
        } else if (held == hold) {
            result = 1;
        } else {
            held = hold;
            result = 0;
        }
        if (listener != null) {
            client.delegate.post(() -> listener.Complete(result));
        }
    }

    @Override
    public synchronized void transferCallToUri(IUri target) {
        if (state != ACTIVE || target == null) {
            client.delegate.raise(h -> h.onTransferResult(this, false));
            return;
        }
        transferTarget = target.getUserName();
        client.delegate.raise(h -> h.onTransferResult(this, true));
        end(IVoIPDelegate.EventHandler.END_NORMAL);
    }

    @Override
    public synchronized void transferCallToCall(IVoIPCall target) {
        if (state != ACTIVE || !(target instanceof SipEngineCall) || !((SipEngineCall) target).isActive()) {
            client.delegate.raise(h -> h.onTransferResult(this, false));
            return;
        }
        transferTarget = target.callUri().getUserName();
        client.delegate.raise(h -> h.onTransferResult(this, true));
        end(IVoIPDelegate.EventHandler.END_NORMAL);
        ((SipEngineCall) target).end(IVoIPDelegate.EventHandler.END_NORMAL);
    }

    @Override
    public synchronized void sendDtmfSymbol(char symbol) {
        if (state == ACTIVE) {
            dtmf.append(symbol);
        }
    }

    @Override
    public synchronized void muteAudio() {
        audioMuted = true;
    }

    @Override
    public synchronized void unmuteAudio() {
        audioMuted = false;
    }

    @Override
    public synchronized void muteVideo() {
        videoMuted = true;
    }

    @Override
    public synchronized void unmuteVideo() {
        videoMuted = false;
    }

    @Override
    public void swapCamera() {
        // no camera in the stand-in
    }

    @Override
    public synchronized boolean rotateCamera(int rotation) {
        return video && !videoMuted;
    }

    @Override
    public synchronized void upgradeCallToVideo() {
        if (state == ACTIVE && !video) {
            // waits for the remote side (RemoteParty.answerVideo)
            videoOffer = true;
        }
    }

    @Override
    public synchronized void downgradeCallToAudio() {
        if (video) {
            video = false;
            client.delegate.raise(h -> h.onVideoUpdate(this));
        }
    }

    @Override
    public void setLocalViewHolder(RelativeLayout holder) {
    }

    @Override
    public void setRemoteViewHolder(RelativeLayout holder) {
    }

    @Override
    public void setRemoteViewClickListener(View.OnClickListener listener) {
    }

    @Override
    public void setRemoteViewZoomEnabled(boolean enabled) {
    }

    @Override
    public void startCallRecording() {
        setRecording(IVoIPDelegate.EventHandler.RECORDING_STARTED);
    }

    @Override
    public void stopCallRecording() {
        setRecording(IVoIPDelegate.EventHandler.RECORDING_STOPPED);
    }

    @Override
    public void pauseCallRecording() {
        setRecording(IVoIPDelegate.EventHandler.RECORDING_PAUSED);
    }

    @Override
    public void resumeCallRecording() {
        setRecording(IVoIPDelegate.EventHandler.RECORDING_STARTED);
    }

    /** Once connected, the call's recording state is told: the recording server starts one by itself in the account's "always" modes. */
    private void reportRecording() {
        if (client.recordsEachCall()) {
            recording = IVoIPDelegate.EventHandler.RECORDING_STARTED;
        }
        final int now = recording;
        client.delegate.raise(h -> h.onRecordingStateChanged(this, now));
    }

    private synchronized void setRecording(final int newState) {
        if (state == ACTIVE && recording != newState) {
            recording = newState;
            client.delegate.raise(h -> h.onRecordingStateChanged(this, newState));
        }
    }

    // ---- IVoIPConferenceCall ----

    @Override
    public synchronized void addParticipantToConferenceWithCalls(IVoIPCall[] others) {
        for (IVoIPCall other : others) {
            if (other instanceof SipEngineCall && participants != null) {
                participants.add(other.callUri());
                final IUri joined = other.callUri();
                client.delegate.raise(h -> h.onConferenceParticipantAdded(this, joined));
                // the leg now runs inside the conference
                ((SipEngineCall) other).end(IVoIPDelegate.EventHandler.END_NORMAL);
            }
        }
    }

    @Override
    public synchronized void addParticipantToConferenceWithUris(IUri[] uris) {
        for (final IUri uri : uris) {
            if (uri == null || participants == null) {
                client.delegate.raise(h -> h.onConferenceParticipantFailed(this, uri));
            } else {
                participants.add(uri);
                client.delegate.raise(h -> h.onConferenceParticipantAdded(this, uri));
            }
        }
    }
}
