package org.belrito.iris.listener;

/**
 * Marks a screen that the home screen hands its events to.
 */
public interface ScreenCallback {
}
