package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Plain stand-in for Fabric (not to be had here): starting its kits only notes that they were
 * asked for; no crash reports leave the device.
 */
public class Fabric {

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "kit started: " + kit.getClass().getSimpleName());
        }
    }
}
