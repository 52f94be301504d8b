package com.belrito.android.umslibrary.request;

/**
 * Exchanges the XSI hub token of a BroadWorks user for a UCaaS token; the access code is sent
 * when one is stored.
 */
public class AuthenticateSubscriberRequest {

    private String spcode;
    private String bwuserid;
    private String bwauthtoken;

    public AuthenticateSubscriberRequest() {
    }

    public AuthenticateSubscriberRequest(String spCode) {
        this.spcode = spCode;
    }

    public void setBwuserid(String bwuserid) {
        this.bwuserid = bwuserid;
    }

    public void setBwauthtoken(String bwauthtoken) {
        this.bwauthtoken = bwauthtoken;
    }
}
