package org.belrito.iris.util;

import org.belrito.iris.debug.DebugFileHelper;

import java.io.File;
import java.util.Collection;

/**
 * Deletes cached files.
 */
public class CacheUtils {

    /**
     * Empties a cache folder and keeps the folder.
     */
    public static void clear(File cacheDirectory) {
        if (cacheDirectory != null) {
            DebugFileHelper.deleteFiles(cacheDirectory.getPath(), false);
        }
    }

    /**
     * Deletes the given cached files.
     */
    public static void clearCache(Collection<File> entries) {
        if (entries != null) {
            for (File entry : entries) {
                entry.delete();
            }
        }
    }

    /**
     * Empties the cache folder kept under the given name in the app's cache directory.
     */
    public static void clearCacheFor(String name) {
        clear(new File(Utils.getContext().getCacheDir(), name));
    }
}
