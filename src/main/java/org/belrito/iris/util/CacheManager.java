package org.belrito.iris.util;

/**
 * The app's file cache (thumbnails, downloads and other derived data of the messages).
 */
public class CacheManager {
    private static CacheManager instance;

    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    /**
     * Deletes everything in the app's cache directory.
     */
    public void clearCache() {
        CacheUtils.clear(Utils.getContext().getCacheDir());
    }
}
