package com.belrito.android.common.calls.controller;

import com.belrito.android.common.calls.Call;

/**
 * Screens that follow the ringing and active calls (the incoming-call screen, the call screen
 * controller).
 */
public interface ActiveCallsUpdateListener {

    void updateCurrentCalls();

    void onIncomingCallTerminated();

    void onWaitingCallTerminated();

    void onAnswerCallViaBluetooth();

    void onDeclineCallViaBluetooth();

    void showDialpadTab();

    void hideDialpadTab();

    void showChatTab();

    void onCallInfoUpdated(Call call);
}
