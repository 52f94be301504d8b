package com.belrito.android.screen;

/**
 * Told when the screen turns off or on.
 */
public interface ScreenListener {

    void onScreenOff();

    void onScreenOn();
}
