package com.belrito.android.common.sip;

/**
 * The user's answer to the remote side's request to add video.
 */
public interface VideoUpgradeCallback {

    void onAccepted();

    void onRejected();
}
