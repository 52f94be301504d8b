package com.belrito.android.common.calls;

/**
 * Ticks of the call clock, as text such as "01:05".
 */
public interface CallTimerListener {

    void onTimeChanged(String time);
}
