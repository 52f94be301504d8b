package com.belrito.android.xsilibrary.core;

/**
 * An XSI ErrorInfo: the server's error code and its summary.
 */
public class XsiError {
    private final int code;
    private final String message;

    public XsiError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getErrorCode() {
        return code;
    }

    public String getErrorMessage() {
        return message;
    }
}
