package com.belrito.android.common.power;

import android.content.Context;
import android.os.PowerManager;

/**
 * Turns the screen off while the proximity sensor is covered (phone at the ear), where the device
 * has such a wake lock.
 */
public class ProximityWakeLock {

    private final PowerManager.WakeLock wakeLock;

    public ProximityWakeLock(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)
                ? powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "calling:proximity") : null;
        if (wakeLock != null) {
            wakeLock.setReferenceCounted(false);
        }
    }

    public void acquire() {
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    public void release() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
