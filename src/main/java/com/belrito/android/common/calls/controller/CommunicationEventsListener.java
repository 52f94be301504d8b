package com.belrito.android.common.calls.controller;

/**
 * The host app's view of the calls: something changed, or a call ended.
 */
public interface CommunicationEventsListener {

    void onCallsUpdated();

    void onCallEnded();
}
