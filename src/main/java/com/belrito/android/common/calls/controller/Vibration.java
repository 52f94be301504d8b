/*
 * Starts a looping ring vibration and stops it, skipping devices with no vibrator service or
 * hardware.
 */
package com.belrito.android.common.calls.controller;

import android.content.Context;
import android.os.Vibrator;

/**
 * Vibrates in the ring pattern until cancelled.
 */
class Vibration {

    private static final long[] RING_PATTERN = {0, 1000, 1000};

    private final Vibrator vibrator;

    Vibration(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    void initVibration() {
        if (vibrator != null && vibrator.hasVibrator()) {
            // Repeat index 1 loops from the first 1000 ms entry: one second on, one second off,
            // until cancel.
            vibrator.vibrate(RING_PATTERN, 1);
        }
    }

    void cancelVibrate() {
        if (vibrator != null) {
            vibrator.cancel();
        }
    }
}
