package com.belrito.android.common.calls;

import android.text.format.DateUtils;

import java.util.TimerTask;

/**
 * The call clock: scheduled once a second, it counts the seconds and reports the elapsed time.
 */
public class CallTimerTask extends TimerTask {

    private final CallTimerListener listener;
    private volatile int currentCount;

    public CallTimerTask(CallTimerListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the seconds already elapsed (the call started before the clock).
     */
    public void resetCurrentCount(int seconds) {
        currentCount = seconds;
    }

    @Override
    public void run() {
        listener.onTimeChanged(DateUtils.formatElapsedTime(currentCount++));
    }
}
