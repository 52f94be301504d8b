/*
 * Holds two locks for the length of a call: a partial wake lock that keeps the CPU running, and a
 * ProximityWakeLock. Each acquire and release pair drives one of them, and callers pair the calls
 * up themselves.
 */
package com.belrito.android.common.power;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake during calls, and turns the screen off while the phone is at the ear.
 */
public class WakeLockManager {

    private final PowerManager.WakeLock wakeLock;
    private final ProximityWakeLock proximityWakeLock;

    public WakeLockManager(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "calling:call");
        // Not reference counted, so a single release undoes any number of acquires.
        wakeLock.setReferenceCounted(false);
        proximityWakeLock = new ProximityWakeLock(context);
    }

    public void acquireWakeLock() {
        wakeLock.acquire();
    }

    public void releaseWakeLock() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    public void acquireProximityWakeLock() {
        proximityWakeLock.acquire();
    }

    public void releaseProximityWakeLock() {
        proximityWakeLock.release();
    }
}
