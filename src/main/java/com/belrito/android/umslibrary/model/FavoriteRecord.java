package com.belrito.android.umslibrary.model;

/**
 * A favourite contact of the stored contact list (table FAVORITE): the contact id and its place.
 */
public class FavoriteRecord {

    private String contactId;
    private int sequence;

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }
}
