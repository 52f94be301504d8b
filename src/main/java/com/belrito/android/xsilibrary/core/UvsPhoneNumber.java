/*
 * Immutable pair of a room number and its type label, both set once in the constructor.
 */
package com.belrito.android.xsilibrary.core;

public class UvsPhoneNumber {
    private final String type;
    private final String number;

    public UvsPhoneNumber(String type, String number) {
        this.type = type;
        this.number = number;
    }

    public String getType() {
        return type;
    }

    public String getNumber() {
        return number;
    }
}
