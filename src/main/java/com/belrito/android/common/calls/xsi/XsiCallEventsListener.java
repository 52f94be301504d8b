package com.belrito.android.common.calls.xsi;

/**
 * The XSI call screen's side of XsiCallManager.
 */
public interface XsiCallEventsListener {

    void onCallsUpdated(XsiCall currentCall, XsiCall backgroundCall);

    void onHoldStateChanged(XsiCall call);

    void onTimeChanged(String time);

    void onWaitingCallTerminated();
}
