package com.belrito.voipclient;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the VoIP engine SDK's event delegate: the engine raises its events on the delegate,
 * which hands each one to the registered handlers on the delegate's looper.
 */
public interface IVoIPDelegate {

    void registerHandler(EventHandler handler);

    /**
     * The engine's events, as a SIP engine raises them.
     */
    interface EventHandler {
        /** onCallEnded reasons. */
        int END_NORMAL = 0;
        int END_REJECTED = 1;
        int END_BUSY = 2;
        int END_COMPLETED_ELSEWHERE = 3;
        int END_RING_SPLASH = 4;
        /** onRecordingStateChanged states. */
        int RECORDING_STOPPED = 0;
        int RECORDING_STARTED = 1;
        int RECORDING_PAUSED = 2;

        void onConnectionStateChanged(int state);

        void onIncomingCall(IVoIPCall call, boolean isVideo);

        /** The callee's phone rings (180). */
        void onCallRinging(IVoIPCall call);

        /** Media before the answer (183). */
        void onCallEarlyMedia(IVoIPCall call);

        void onOutgoingCallAccepted(IVoIPCall call);

        /** An accepted incoming call has its media up. */
        void onCallStarted(IVoIPCall call);

        void onCallEnded(IVoIPCall call, int reason);

        void onRemoteHold(IVoIPCall call);

        void onRemoteResume(IVoIPCall call);

        void onTransferResult(IVoIPCall call, boolean success);

        void onConferenceCreated(IVoIPConferenceCall conference);

        void onConferenceCreateFailed(IVoIPCall call);

        void onConferenceParticipantAdded(IVoIPConferenceCall conference, IUri participant);

        void onConferenceParticipantFailed(IVoIPConferenceCall conference, IUri participant);

        void onVideoUpgradeRequest(IVoIPCall call);

        void onVideoInviteAccepted(IVoIPCall call);

        /** The remote side changed the call's media (e.g. removed video). */
        void onVideoUpdate(IVoIPCall call);

        void onRecordingStateChanged(IVoIPCall call, int state);

        /** The account's classification levels or its own level changed (first told once registered). */
        void onSecurityClassificationChanged();

        /** The classification level a call runs at changed. */
        void onCallSecurityClassificationChanged(IVoIPCall call, String level);
    }

    final class Factory {

        public static IVoIPDelegate createDelegate(Looper looper) {
            return new LooperDelegate(looper);
        }
    }

    /**
     * Delivers events on the looper, in the order the engine raised them.
     */
    final class LooperDelegate implements IVoIPDelegate {

        interface Event {
            void deliver(EventHandler handler);
        }

        private final Handler handler;
        private final CopyOnWriteArrayList<EventHandler> handlers = new CopyOnWriteArrayList<>();

        LooperDelegate(Looper looper) {
            handler = new Handler(looper);
        }

        @Override
        public void registerHandler(EventHandler eventHandler) {
            handlers.add(eventHandler);
        }

        void raise(final Event event) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (EventHandler h : handlers) {
                        event.deliver(h);
                    }
                }
            });
        }

        void post(Runnable runnable) {
            handler.post(runnable);
        }
    }
}
