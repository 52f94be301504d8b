package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * Plain stand-in for Crashlytics (not to be had here): a logged exception is written to the
 * device log instead of being sent to the crash-reporting service.
 */
public class Crashlytics extends Kit {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "non-fatal", throwable);
    }
}
