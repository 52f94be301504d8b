/*
 * Exposes XsiError's code and message under shorter getter names, storing nothing of its own.
 */
package com.belrito.android.xsilibrary.core;

public class ServiceResult extends XsiError {

    public ServiceResult(int code, String message) {
        super(code, message);
    }

    public int getCode() {
        return getErrorCode();
    }

    public String getMessage() {
        return getErrorMessage();
    }
}
