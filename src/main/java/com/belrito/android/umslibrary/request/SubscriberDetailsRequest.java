package com.belrito.android.umslibrary.request;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Asks for the subscriber details (IMP id, own room) of BroadWorks users.
 */
public class SubscriberDetailsRequest {

    private List<String> bwuserids;

    public SubscriberDetailsRequest(Set<String> userIds) {
        this.bwuserids = new ArrayList<>(userIds);
    }
}
