package com.belrito.android.umslibrary.request;

/**
 * The free-text (mood) part of the user's presence.
 */
public class FreeTextRequest {

    private String freeText;

    public void setFreeText(String freeText) {
        this.freeText = freeText;
    }
}
