package com.belrito.android.xsilibrary.exception;

/**
 * Base of every error the XSI client reports.
 */
public class XsiException extends Exception {

    public XsiException() {
    }

    public XsiException(String message) {
        super(message);
    }
}
