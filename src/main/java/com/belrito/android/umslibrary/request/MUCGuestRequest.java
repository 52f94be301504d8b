package com.belrito.android.umslibrary.request;

/**
 * Answers a pending join request; iqId names the request.
 */
public class MUCGuestRequest {

    private String iqId;

    public void setIqId(String iqId) {
        this.iqId = iqId;
    }
}
