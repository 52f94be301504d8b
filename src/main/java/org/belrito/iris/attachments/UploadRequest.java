/*
 * JSON body for the upload-slot request. Gson writes each non-transient field under its
 * SerializedName key, while the file URI stays on the device for local use.
 */
package org.belrito.iris.attachments;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.belrito.android.util.AppLog;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Utility class that implements the getters and setters for Attachments Upload Request
 */
public class UploadRequest {

    @SerializedName("filename")
    private String fileName;

    @SerializedName("contentlength")
    private long contentLength;

    @SerializedName("mimetype")
    private String mimeType;

    /**
     * Package-private so the upload manager can assign this and xspUrl directly before each
     * request.
     */
    @SerializedName("bwuserid")
    String userId;

    @SerializedName("xsp")
    String xspUrl;

    @SerializedName("token")
    private String token;

    @SerializedName("allowedusers")
    private List<String> allowedUsers;

    /**
     * The constructor always sets this to "permanent", and no setter changes it.
     */
    @SerializedName("lifecycle")
    private String lifecycle;

    /**
     * transient keeps Gson from serializing the URI into the request body.
     */
    private transient Uri fileUri; // Exclude this from the POST data model

    /**
     * The fourth argument is stored as the MIME type; the token may be null here and set later
     * through setToken.
     */
    public UploadRequest(String fileName, Uri fileUri, String token, String extension) {

        try {
            this.fileUri = fileUri;
            this.mimeType = extension;
            this.fileName = fileName;
            this.token = token;
            this.lifecycle = "permanent";
        } catch (Exception e) {
            AppLog.logException("AttachmentUploadRequest", e.getMessage(), e);
        }
    }

    public static String getMimeTypeFromUri(Uri uri) {
        String type = null;
        String path = uri.toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        if (TextUtils.isEmpty(type)) {
            type = "image/*";
        }

        return type;
    }

    public void setAllowedUsers(List<String> allowedUsers) {
        this.allowedUsers = allowedUsers;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getFileName() {
        return fileName;
    }

    public Uri getFileUri() {
        return fileUri;
    }

    /**
     * The int size is widened to the long field, so sizes are limited to the int range at this
     * entry point.
     */
    public void setContentLength(int size) {
        this.contentLength = size;
    }

}
