/*
 * Mutable holder for one attachment's transfer progress, created and updated by the manager's
 * progress tables. The id and upload flag are fixed at construction and have no getters.
 */
package org.belrito.iris.attachments;

/**
 * Represent the transfer progress of an attachment
 */
public class TransferProgress {

    /**
     * Stays 0 until setProgress is called; the manager stores only non-negative values.
     */
    private int progress;
    private String attachmentId;
    private boolean isUpload;

    public TransferProgress(String attachmentId, boolean isUpload) {
        this.attachmentId = attachmentId;
        this.isUpload = isUpload;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

}
