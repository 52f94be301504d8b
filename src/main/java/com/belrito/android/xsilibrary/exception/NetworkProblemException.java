package com.belrito.android.xsilibrary.exception;

/**
 * The server could not be reached.
 */
public class NetworkProblemException extends XsiException {

    public NetworkProblemException() {
    }

    public NetworkProblemException(String message) {
        super(message);
    }
}
