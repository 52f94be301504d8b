package com.belrito.android.common.feature;

import com.belrito.android.common.calls.CallInfoUpdateListener;

/**
 * Looks a caller's number up for a name (the host app's directory and contacts).
 */
public interface CallInfoLoader {

    void loadCallInfo(String number, CallInfoUpdateListener listener);
}
