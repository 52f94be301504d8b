package org.belrito.iris.attachments;

/**
 * The cached attachment images of the chats (full images and thumbnails), dropped at sign-out.
 */
public class AttachmentCache {

    private static AttachmentCache instance;

    public static synchronized AttachmentCache getInstance() {
        if (instance == null) {
            instance = new AttachmentCache();
        }
        return instance;
    }

    public void clear() {
        AttachmentDownloadManager manager = AttachmentDownloadManager.getInstance();
        manager.getFullCache().clear();
        manager.getThumbnailCache().clear();
    }
}
