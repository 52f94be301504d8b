package com.belrito.android.umslibrary.request;

import com.belrito.android.umslibrary.model.PresenceBean;

/**
 * Publishes a geocoded location as part of the user's presence.
 */
public class LocationRequest {

    private PresenceBean.PresenceLocation location;

    public LocationRequest(PresenceBean.PresenceLocation location) {
        this.location = location;
    }
}
