package com.belrito.android.common.notification;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/**
 * The app's notifications as a whole (e.g. all cleared at logout).
 */
public class NotificationCenter {

    private static final NotificationCenter INSTANCE = new NotificationCenter();

    public static NotificationCenter getInstance() {
        return INSTANCE;
    }

    public void cancelNotifications(Context context) {
        NotificationManagerCompat.from(context).cancelAll();
    }
}
