package com.belrito.android.umslibrary.request;

/**
 * Version 3 presence plus the "alert me first" choice of the personal assistant.
 */
public class ShowPresenceRequestV4 extends ShowPresenceRequestV3 {

    private boolean alertMeFirst;

    public void setAlertMeFirst(boolean alertMeFirst) {
        this.alertMeFirst = alertMeFirst;
    }
}
