package org.belrito.iris.attachments;

/**
 * Told when an attachment download cannot go on.
 */
public interface AttachmentDownloadListener {

    /**
     * @param responseCode -1002 no token, -1003 no download URL, else the DownloadManager status
     */
    void onDownloadFailed(String attachmentId, int responseCode, String description);
}
