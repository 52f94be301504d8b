package com.belrito.android.common.activity;

/**
 * A call function chosen on the call screen (mute 0, hold 1, speaker 2, ... end 14; 100 = the
 * overflow menu closed).
 */
public interface CallFunctionListener {

    void onCallFunction(int function);
}
