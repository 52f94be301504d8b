package com.belrito.android.umslibrary.response;

/**
 * API version of the UCaaS management server.
 */
public class BAMAPIVersion {

    private String version;
}
