package com.belrito.android.common.calls;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;

import com.belrito.android.util.AppLog;

/**
 * Plays the call progress tones on the voice call stream. Tone codes for stopTone: 0 busy,
 * 2 outgoing ringback, 3 call waiting, 4 handover, -1 any.
 */
public class CallTonePlayer {

    private static final String TAG = AppLog.getCoreTag(CallTonePlayer.class);

    private ToneGenerator toneGenerator;
    private int playing = -1;

    public CallTonePlayer(Context context) {
        // the tones need no context; the ringtone player takes its own (getRingToneTypePhone)
    }

    public void playBusyTone() {
        play(0, ToneGenerator.TONE_SUP_BUSY, 3000);
    }

    public void playOutgoingTone() {
        play(2, ToneGenerator.TONE_SUP_RINGTONE, -1);
    }

    public void playWaitingTone() {
        play(3, ToneGenerator.TONE_SUP_CALL_WAITING, -1);
    }

    public void playHandoverTone() {
        play(4, ToneGenerator.TONE_SUP_INTERCEPT, 2000);
    }

    private synchronized void play(int code, int tone, int durationMs) {
        try {
            if (toneGenerator == null) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME / 2);
            }
            toneGenerator.startTone(tone, durationMs);
            playing = code;
        } catch (RuntimeException e) {
            AppLog.logException(TAG, "tone " + code, e);
        }
    }

    public synchronized void stopTone(int code) {
        if (toneGenerator != null && playing != -1 && (code == -1 || code == playing)) {
            toneGenerator.stopTone();
            playing = -1;
        }
    }

    /**
     * A looping player of the phone's ringtone, not yet prepared (the caller picks the stream).
     */
    public static MediaPlayer getRingToneTypePhone(Context context) {
        MediaPlayer player = new MediaPlayer();
        try {
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
            player.setDataSource(context, uri != null ? uri : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            player.setLooping(true);
        } catch (Exception e) {
            AppLog.logException(TAG, "no ringtone", e);
        }
        return player;
    }
}
