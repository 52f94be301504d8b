package com.belrito.android.common.calls.controller;

/**
 * What a pending number request is for: call type 2 SIP, 1 XSI; request type 1 new call,
 * 2 transfer, 3 conference.
 */
public interface ICallRequestMode {

    int getCallType();

    int getRequestType();
}
