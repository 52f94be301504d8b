package com.belrito.android.common.feature;

/**
 * Call recording state changes reported by the engine.
 */
public interface CallRecordingListener {

    void onRecordingStarted();

    void onRecordingStopped();

    void onRecordingPaused();
}
