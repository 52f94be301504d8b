package com.belrito.android.xsilibrary.exception;

/**
 * The server refused the credentials (HTTP 401).
 */
public class UnauthorizedXsiException extends XsiException {

    public UnauthorizedXsiException(String message) {
        super(message);
    }
}
