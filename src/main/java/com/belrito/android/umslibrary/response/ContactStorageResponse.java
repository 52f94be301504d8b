package com.belrito.android.umslibrary.response;

/**
 * The user's stored contact list (Base64 XML, null when unchanged since the asked time) and its
 * timestamp.
 */
public class ContactStorageResponse extends UMSResponse {

    private String contactStorage;
    private long timestamp;

    public String getContactStorage() {
        return contactStorage;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
