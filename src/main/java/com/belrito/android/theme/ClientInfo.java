/*
 * Builds user-agent strings from the application name, the version name and a tablet or mobile
 * label, and a URI for a raw resource in this app's package. createUserAgent adds a random
 * nine-digit number after the same text that getUserAgent returns, so each call to it gives a
 * different value.
 */
package com.belrito.android.theme;

import android.content.Context;
import android.net.Uri;

import com.belrito.android.util.AppVersion;
import com.belrito.android.common.calls.controller.CallController;

import org.belrito.calls.ui.R;

import java.security.SecureRandom;

public class ClientInfo {

    public static String createUserAgent(Context context) {
        StringBuilder userAgent = new StringBuilder();
        userAgent.append("bc-uc - ");
        userAgent.append(CallController.getInstance().getApplicationName());
        userAgent.append(" (");
        userAgent.append(AppVersion.getVersionName(context));
        // With the leading space of the next append, the version and the device label end up
        // separated by two spaces.
        userAgent.append(" ");
        if (CallController.getInstance().isTablet()) {
            userAgent.append(" Android Tablet");
        } else {
            userAgent.append(" Android Mobile");
        }
        userAgent.append(")");
        SecureRandom rand = new SecureRandom();
        double r = rand.nextDouble();
        // nextDouble is in [0, 1), so r2 runs from 100000000 to 999999998; e.g. r = 0.5 gives
        // 100000000 + (long) 449999999.5 = 549999999, always nine digits.
        long r2 = 100000000L + (long)(r * 899999999L);
        userAgent.append(" ");
        userAgent.append(r2);
        return userAgent.toString();
    }

    public static String getUserAgent(Context context) {
        StringBuilder userAgent = new StringBuilder();
        userAgent.append("bc-uc - ");
        userAgent.append(CallController.getInstance().getApplicationName());
        userAgent.append(" (");
        userAgent.append(AppVersion.getVersionName(context));
        userAgent.append(" ");
        if (CallController.getInstance().isTablet()) {
            userAgent.append(" Android Tablet");
        } else {
            userAgent.append(" Android Mobile");
        }
        userAgent.append(")");
        return userAgent.toString();
    }
    
    public static Uri getResourceUri(Context context) {
        // The android.resource scheme names the resource by its integer id under this package's
        // name.
        Uri imageUri = Uri.parse("android.resource://" + context.getPackageName() +
                "/" + R.raw.message);
        return imageUri;
    }
}
