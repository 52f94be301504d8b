package com.belrito.android.xsilibrary.core;

/**
 * The server's release, as its versions resource gives it (for example "22.0").
 */
public class BroadWorksVersion {
    private final String version;

    public BroadWorksVersion(String version) {
        this.version = version;
    }

    public int getMajorVersion() {
        try {
            return Integer.parseInt(version.trim().split("\\.")[0]);
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
