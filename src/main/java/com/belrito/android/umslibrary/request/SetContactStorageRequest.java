package com.belrito.android.umslibrary.request;

/**
 * Replaces the user's stored contact list; both values are Base64.
 */
public class SetContactStorageRequest {

    private String contactStorage;
    private String timestampBlob;

    public void setContactStorage(String contactStorage) {
        this.contactStorage = contactStorage;
    }

    public void setTimestampBlob(String timestampBlob) {
        this.timestampBlob = timestampBlob;
    }
}
