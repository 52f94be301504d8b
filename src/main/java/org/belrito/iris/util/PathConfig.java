/*
 * Holds the app's files directory, read once when the class is first used, and the iris subfolder
 * name.
 */
package org.belrito.iris.util;

public class PathConfig {
    public static String filesDir = Utils.getContext().getFilesDir().toString();
    public static String irisDir = "/iris/";

}
