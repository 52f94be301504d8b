package com.belrito.android.xsilibrary.exception;

/**
 * The server answered with an HTTP error that carries no XSI error body.
 */
public class HttpXsiException extends XsiException {
    private final int statusCode;
    private final String responseMessage;

    public HttpXsiException(int statusCode, String responseMessage) {
        super("HTTP " + statusCode + " " + responseMessage);
        this.statusCode = statusCode;
        this.responseMessage = responseMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }
}
