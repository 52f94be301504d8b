package com.belrito.android.xsilibrary.exception;

/**
 * A request was asked for without a user name or password.
 */
public class MissingCredentialsException extends XsiException {

    public MissingCredentialsException() {
        super("Missing XSI credentials");
    }
}
