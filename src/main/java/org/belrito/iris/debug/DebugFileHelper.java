package org.belrito.iris.debug;

import java.io.File;

/**
 * File clean-up for the app's working folders.
 */
public class DebugFileHelper {

    /**
     * Deletes everything inside dir, sub-folders included; with deleteDir the folder itself too.
     */
    public static void deleteFiles(String dir, boolean deleteDir) {
        File folder = new File(dir);
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteFiles(file.getPath(), true);
                } else {
                    file.delete();
                }
            }
        }
        if (deleteDir) {
            folder.delete();
        }
    }
}
