package com.belrito.android.umslibrary.request;

/**
 * Replaces the user's own vCard (Base64 vCard XML).
 */
public class SetVCardRequest {

    private String udid;
    private String vcard;

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public void setVcard(String vcard) {
        this.vcard = vcard;
    }
}
