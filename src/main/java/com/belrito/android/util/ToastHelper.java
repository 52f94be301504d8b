/*
 * Lets code on any thread show a short toast by posting the work to the main looper; the toast
 * appears only once the main thread runs the task, not when show returns.
 */
package com.belrito.android.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows a short toast from any thread.
 */
public final class ToastHelper {

    private ToastHelper() {
    }

    public static void show(final Context context, final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
