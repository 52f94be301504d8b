package org.belrito.iris.attachments;

import org.belrito.iris.datamodel.db.AttachmentRecord;

/**
 * Implementers will recieved updates regarding an upload
 */
public interface AttachmentListener {

    void onUploadStart(String mediaId); // The id that identifies the attachment

    void onUploadProgress(String mediaId, int progress);

    void onUploadComplete(String mediaId, AttachmentRecord record);

    /**
     * errorCode is an HTTP status from the server, or -1001 for failures without one.
     */
    void onUploadError(String mediaId, int errorCode, String message);

}
