package com.belrito.android.xsilibrary.core;

/**
 * What the app reads from the feature access codes to pull a call.
 */
public interface PullCallResponse {

    /**
     * The call pull code, or null when the user has none.
     */
    PullCallDetails getDetails();
}
