/*
 * Immutable snapshot of one call the XSI server reported. Its state checks compare against exact,
 * case-sensitive strings, so a state matching none of them makes all four checks false.
 */
package com.belrito.android.common.calls.xsi;

import android.text.TextUtils;

/**
 * A call on the user's line as the XSI server reports it.
 */
public class XsiCall {

    private final String callId;
    private final String displayName;
    private final String displayNumber;
    private final String state;
    private final boolean conference;

    public XsiCall(String callId, String number, String name, String state, boolean conference) {
        this.callId = callId;
        // Example: an empty name with number "100" gives display name "100" and display number "";
        // the name "Desk" gives "Desk" and "100".
        this.displayName = TextUtils.isEmpty(name) ? number : name;
        this.displayNumber = TextUtils.isEmpty(name) ? "" : number;
        this.state = state;
        this.conference = conference;
    }

    public String getCallId() {
        return callId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    public boolean isConference() {
        return conference;
    }

    public boolean isAlerting() {
        return "Alerting".equals(state);
    }

    public boolean isActive() {
        return "Active".equals(state);
    }

    public boolean isHeld() {
        return "Held".equals(state);
    }

    public boolean isRemotelyHeld() {
        return "Remote Held".equals(state);
    }
}
