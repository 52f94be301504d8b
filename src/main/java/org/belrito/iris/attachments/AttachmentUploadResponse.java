package org.belrito.iris.attachments;

/**
 * The attachment server's answer to an upload request (Gson): where to PUT the bytes, until when
 * the upload URL holds ("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") and the path the file is then downloaded
 * from.
 */
public class AttachmentUploadResponse {

    private String id;
    private String uploadUrl;
    private String expiryDate;
    private String downloadPath;

    public String getId() {
        return id;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public String getDownloadPath() {
        return downloadPath;
    }
}
