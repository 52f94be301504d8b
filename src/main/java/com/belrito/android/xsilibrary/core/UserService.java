/*
 * Immutable value of one alternate number; number, extension and active flag are fixed in the
 * constructor.
 */
package com.belrito.android.xsilibrary.core;

/**
 * One alternate number of the user, with its extension.
 */
public class UserService {
    private final String number;
    private final String extension;
    private final boolean active;

    public UserService(String number, String extension, boolean active) {
        this.number = number;
        this.extension = extension;
        this.active = active;
    }

    public String getNumber() {
        return number;
    }

    public String getExtension() {
        return extension;
    }

    /**
     * Whether this alternate number is on, as given when the object was built.
     */
    public boolean isActive() {
        return active;
    }
}
