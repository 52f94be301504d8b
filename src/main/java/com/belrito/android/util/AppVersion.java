/*
 * Reads the app's version name from the PackageManager. If the package lookup fails, it logs the
 * exception and falls back to "1.0".
 */
package com.belrito.android.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppVersion {
    public static String getVersionName(Context context) {
        String versionName = "1.0";
        PackageManager packageManager = context.getPackageManager();
        try {
            versionName = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.logException(AppLog.getCoreTag(AppVersion.class), "", e);
        }
        return versionName;
    }
}
