package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.PresenceBean;

import java.util.ArrayList;

/**
 * Presence of the asked users (status 1000005 when there is none).
 */
public class PresenceInfoResponse extends UMSResponse {

    private ArrayList<PresenceBean> users;

    public ArrayList<PresenceBean> getUsers() {
        return users;
    }
}
