package com.belrito.android.umslibrary.request;

import java.util.List;

/**
 * Asks for the presence of the given users.
 */
public class PresenceInfoRequest {

    private List<String> jids;

    public void setJids(List<String> jids) {
        this.jids = jids;
    }
}
