package com.belrito.android.umslibrary.request;

/**
 * Publishes a location typed or chosen by the user, with its time zone offset.
 */
public class LocationTextRequest {

    private String text;
    private String timeZone;

    public void setText(String text) {
        this.text = text;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }
}
