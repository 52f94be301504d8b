package com.belrito.android.umslibrary.request;

/**
 * Presence with an expiry time, ring splash and a number calls are transferred to.
 */
public class ShowPresenceRequestV3 extends ShowPresenceRequest {

    private String expirationDate;
    private boolean ringsplash;
    private String xfernumber;

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setRingsplash(boolean ringsplash) {
        this.ringsplash = ringsplash;
    }

    public void setXfernumber(String xfernumber) {
        this.xfernumber = xfernumber;
    }
}
