package com.belrito.android.common.calls;

/**
 * Told when the local (sent) or remote (shown) video changes its aspect ratio.
 */
public interface VideoViewsAspectRatioListener {

    void setLocalVideoViewAspectRatio(float aspectRatio);

    void setRemoteVideoViewAspectRatio(float aspectRatio);
}
