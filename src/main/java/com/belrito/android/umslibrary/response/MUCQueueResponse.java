package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.MUCBaseInfo;

import java.util.List;

/**
 * Room events waiting for the user: events of rooms (join, leave, kick, join requests and their
 * answers), invitations, and guest-client requests.
 */
public class MUCQueueResponse extends UMSResponse {

    private List<MUCBaseInfo> mucInfo;
    private List<MUCBaseInfo> mucInviteInfo;
    private List<MUCBaseInfo> mucGCInfo;

    public List<MUCBaseInfo> getMucInfo() {
        return mucInfo;
    }

    public List<MUCBaseInfo> getMucInviteInfo() {
        return mucInviteInfo;
    }

    public List<MUCBaseInfo> getMucGCInfo() {
        return mucGCInfo;
    }
}
