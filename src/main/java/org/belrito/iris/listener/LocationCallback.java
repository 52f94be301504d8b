package org.belrito.iris.listener;

/**
 * Told whether the device's location service is on, after the settings check or the user's answer.
 */
public interface LocationCallback {

    void onLocationStatus(boolean enabled);
}
