/*
 * Immutable pair of the remote party's number and display name, both fixed once in the
 * constructor.
 */
package com.belrito.android.xsilibrary.core;

/**
 * The remote party of one call.
 */
public class CallDetail {
    private final String number;
    private final String name;

    public CallDetail(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
