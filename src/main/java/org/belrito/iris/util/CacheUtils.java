package org.belrito.iris.util;

import org.belrito.iris.debug.DebugFileHelper;

import java.io.File;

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
}
