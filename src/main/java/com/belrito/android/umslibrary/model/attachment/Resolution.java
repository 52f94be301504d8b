/*
 * Holds ten string fields that describe one copy of a file. Several setters use names that differ
 * from their fields: setContentLength writes size, setMimeType writes contentType, setUrl writes
 * downloadUrl, setExpiryTime writes expiry and setFileUri writes fileLocation.
 */
package com.belrito.android.umslibrary.model.attachment;

import java.io.Serializable;

/**
 * One stored copy of an attachment: where to download it, its size, MIME type, MD5 digest and
 * expiry (epoch seconds), and where the local file is.
 */
public class Resolution implements Serializable {

    private String thumbnailUrl;
    private String contentRange;
    private String size;
    private String lastModified;
    private String contentType;
    private String description;
    private String downloadUrl;
    private String digest;
    /**
     * Stored as text; nothing here parses or checks it.
     */
    private String expiry;
    private String fileLocation;

    public Resolution() {
    }

    /**
     * Copies six fields through the six-argument constructor and the other four directly, so all
     * ten values of other carry over. A null other throws a NullPointerException.
     */
    public Resolution(Resolution other) {
        this(other.thumbnailUrl, other.contentRange, other.size, other.lastModified, other.contentType,
                other.description);
        downloadUrl = other.downloadUrl;
        digest = other.digest;
        expiry = other.expiry;
        fileLocation = other.fileLocation;
    }

    /**
     * The contentLength argument is stored as size. downloadUrl, digest, expiry and fileLocation
     * stay null.
     */
    public Resolution(String thumbnailUrl, String contentRange, String contentLength, String lastModified,
                      String contentType, String description) {
        this.thumbnailUrl = thumbnailUrl;
        this.contentRange = contentRange;
        this.size = contentLength;
        this.lastModified = lastModified;
        this.contentType = contentType;
        this.description = description;
    }

    public String getSize() {
        return size;
    }

    public void setContentLength(String contentLength) {
        this.size = contentLength;
    }

    public String getContentType() {
        return contentType;
    }

    public void setMimeType(String mimeType) {
        this.contentType = mimeType;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setUrl(String url) {
        this.downloadUrl = url;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public String getExpiry() {
        return expiry;
    }

    public void setExpiryTime(String expiry) {
        this.expiry = expiry;
    }

    public String getFileLocation() {
        return fileLocation;
    }

    public void setFileUri(String fileUri) {
        this.fileLocation = fileUri;
    }
}
