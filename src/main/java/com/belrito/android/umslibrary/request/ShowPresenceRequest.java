package com.belrito.android.umslibrary.request;

/**
 * Sets the user's availability (show value) and its priority.
 */
public class ShowPresenceRequest {

    private String show;
    private int priority;

    public void setShow(String show) {
        this.show = show;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
