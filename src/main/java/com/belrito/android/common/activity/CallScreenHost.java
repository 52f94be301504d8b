package com.belrito.android.common.activity;

import com.belrito.android.common.calls.Call;

/**
 * The host activity of the call screens: CallScreenController asks it to show them.
 */
public interface CallScreenHost {

    void showCall(Call call, boolean isOutgoing);

    void showXsiCall();

    void showChat();

    void showDialpad();

    void showMissedCalls();

    void refreshCalls();

    void handleVoicemailRequest();
}
