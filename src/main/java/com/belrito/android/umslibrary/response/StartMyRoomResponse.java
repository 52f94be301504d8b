package com.belrito.android.umslibrary.response;

/**
 * The meeting link of a started room; statusCode is the HTTP status, kept by the caller.
 */
public class StartMyRoomResponse {

    private transient int statusCode;
    private String lmsUrl;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getLmsUrl() {
        return lmsUrl;
    }
}
