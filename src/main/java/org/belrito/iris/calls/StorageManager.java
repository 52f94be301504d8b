package org.belrito.iris.calls;

import java.io.File;

import org.belrito.iris.util.Utils;

/**
 * Where the app keeps files it can rebuild: the cache directory, emptied a while after the home
 * screen resumes.
 */
public class StorageManager {

    private static StorageManager instance;

    public static synchronized StorageManager getInstance() {
        if (instance == null) {
            instance = new StorageManager();
        }
        return instance;
    }

    public File getCacheDirectory() {
        return Utils.getContext().getCacheDir();
    }
}
