package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.PresenceBean;

/**
 * Answer to a presence change, with the presence aggregated over the user's devices.
 */
public class SetPresenceInfoResponse extends UMSResponse {

    private PresenceBean presence;

    public PresenceBean getPresence() {
        return presence;
    }
}
