package com.belrito.android.xsilibrary.core;

/**
 * Whether a number is associated with the user's persona (hoteling guest host).
 */
public class CallFeature {
    private final boolean associated;

    public CallFeature(boolean associated) {
        this.associated = associated;
    }

    public boolean isAssociated() {
        return associated;
    }
}
