/*
 * Tracks whether the screen is on or off from the system screen on and screen off broadcasts, and
 * passes each change to registered listeners. One shared instance is used. register attaches it to
 * a context. After that, onReceive stores the new state in a volatile flag that any thread can
 * read, then starts a new thread that calls every listener. The listener list is guarded by the
 * instance monitor, so adding or removing a listener waits while a notification loop runs.
 */
package com.belrito.android.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

public class ScreenStateReceiver extends BroadcastReceiver {

    private static ScreenStateReceiver instance = new ScreenStateReceiver();

    private boolean registered = false;

    /**
     * Written on the broadcast thread and read through isScreenOff from any thread; volatile makes
     * the latest write visible without locking.
     */
    private volatile boolean screenOff = false;

    private ArrayList<ScreenListener> listeners = new ArrayList<>();

    private ScreenStateReceiver() {
    }

    public static ScreenStateReceiver getInstance() {
        return instance;
    }

    public void register(Context context) {
        // Only the first call registers the receiver; later calls, with any context, do nothing.
        if (!registered) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            context.registerReceiver(this, filter);
            registered = true;
        }
    }

    public synchronized void addListener(ScreenListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(ScreenListener listener) {
        listeners.remove(listener);
    }

    public boolean isScreenOff() {
        return screenOff;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // An action other than screen on or off leaves the flag unchanged and, below, notifies no
        // listener.
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            screenOff = true;
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            screenOff = false;
        }
        // Listeners are notified off the main thread
        new Thread() {
            @Override
            public void run() {
                // The callback is chosen from the captured intent rather than from screenOff,
                // which a later broadcast may already have changed by the time this thread runs.
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    notifyScreenOff();
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    notifyScreenOn();
                }
            }
        }.start();
    }

    private void notifyScreenOff() {
        synchronized (this) {
            // Callbacks run while the monitor is held, so addListener and removeListener block
            // until the loop ends; null entries are skipped.
            for (int i = 0; i < listeners.size(); i++) {
                ScreenListener listener = listeners.get(i);
                if (listener != null) {
                    listener.onScreenOff();
                }
            }
        }
    }

    private void notifyScreenOn() {
        synchronized (this) {
            for (int i = 0; i < listeners.size(); i++) {
                ScreenListener listener = listeners.get(i);
                if (listener != null) {
                    listener.onScreenOn();
                }
            }
        }
    }
}
