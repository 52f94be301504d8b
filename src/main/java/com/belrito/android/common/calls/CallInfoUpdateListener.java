package com.belrito.android.common.calls;

/**
 * Answer of a caller lookup: the display name and two more name parts.
 */
public interface CallInfoUpdateListener {

    void onCallInfoUpdated(String displayName, String firstName, String lastName);
}
