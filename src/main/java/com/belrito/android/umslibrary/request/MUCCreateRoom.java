package com.belrito.android.umslibrary.request;

/**
 * Creates the user's own chat room; the owner joins with these names.
 */
public class MUCCreateRoom {

    private String firstName;
    private String lastName;
    private String phoneId;
    private boolean persistent;

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPhoneId(String phoneId) {
        this.phoneId = phoneId;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }
}
