/*
 * Mutable holder for the pending number request: call type, request type and call id, each -1
 * while unset. The copy constructor gives a snapshot that later setModeChooser or resetModeChooser
 * calls on the source do not change.
 */
package com.belrito.android.common.calls.controller;

/**
 * The pending number request (see ICallRequestMode), with the call it concerns.
 */
class ChooserMode implements ICallRequestMode {

    private int callType = -1;
    private int requestType = -1;
    private int callId = -1;

    ChooserMode() {
    }

    ChooserMode(ChooserMode other) {
        callType = other.callType;
        requestType = other.requestType;
        callId = other.callId;
    }

    @Override
    public int getCallType() {
        return callType;
    }

    @Override
    public int getRequestType() {
        return requestType;
    }

    /**
     * Leaves the call id at -1.
     */
    void setModeChooser(int callType, int requestType) {
        setModeChooser(callType, requestType, -1);
    }

    void setModeChooser(int callType, int requestType, int callId) {
        this.callType = callType;
        this.requestType = requestType;
        this.callId = callId;
    }

    void resetModeChooser() {
        setModeChooser(-1, -1, -1);
    }
}
