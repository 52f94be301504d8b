package com.belrito.rest;

import java.util.Map;

/**
 * Stand-in for the VoIP engine SDK's REST result callback: code 0 is success; the HTTP status of
 * the XSI request (200 on success) and the response headers come with it.
 */
public interface IResultCallback {

    void onRequestFinished(int code, Variant result, int xsiErrorCode, Map<String, String> headers);
}
