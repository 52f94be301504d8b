package com.belrito.android.umslibrary.response;

/**
 * Discovery answer for an access code: code 0 with the management server URL, or an error code
 * (404: unknown access code) and message.
 */
public class DiscoverBAMResponse {

    private int code;
    private String bamRedirectURL;
    private String message;

    public int getCode() {
        return code;
    }

    public String getBamRedirectURL() {
        return bamRedirectURL;
    }

    public String getMessage() {
        return message;
    }
}
