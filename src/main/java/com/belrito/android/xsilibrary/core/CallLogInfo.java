/*
 * Wraps a map of the entry's text fields plus a call type and start Date; each string getter is a
 * lookup under a fixed key and returns null when the key is absent.
 */
package com.belrito.android.xsilibrary.core;

import java.util.Date;
import java.util.Map;

/**
 * One call log entry. callType is 0 placed, 1 received, 2 missed; the times are the server's
 * ISO 8601 texts, time the start as a Date.
 */
public class CallLogInfo {
    private final Map<String, String> fields;
    private final int callType;
    private final Date time;

    public CallLogInfo(Map<String, String> fields, int callType, Date time) {
        // The map is kept by reference, so later changes to it show through the getters.
        this.fields = fields;
        this.callType = callType;
        this.time = time;
    }

    public Date getTime() {
        return time;
    }

    /**
     * Boxes the int field, so the result is never null.
     */
    public Integer getCallType() {
        return callType;
    }

    public boolean isMissed() {
        // Only type 2 counts as missed.
        return callType == 2;
    }

    public String getDirection() {
        // Any type other than 0, missed calls included, reads as "Terminating".
        return callType == 0 ? "Originating" : "Terminating";
    }

    public String getCallLogId() {
        return fields.get("callLogId");
    }

    public String getCountryCode() {
        return fields.get("countryCode");
    }

    public String getPhoneNumber() {
        return fields.get("phoneNumber");
    }

    public String getName() {
        return fields.get("name");
    }

    public String getCallSubtype() {
        return fields.get("subtype");
    }

    public String getDialedNumber() {
        return fields.get("dialedNumber");
    }

    public String getCalledNumber() {
        return fields.get("calledNumber");
    }

    public String getUserId() {
        return fields.get("userId");
    }

    public String getImpId() {
        return fields.get("impId");
    }

    public String getConferenceId() {
        return fields.get("conferenceId");
    }

    public String getStartTime() {
        return fields.get("startTime");
    }

    public String getAnswerTime() {
        return fields.get("answerTime");
    }

    public String getReleaseTime() {
        return fields.get("releaseTime");
    }

    public String getServiceName() {
        return fields.get("serviceName");
    }

    public String getRedirectReason() {
        return fields.get("redirectReason");
    }

    public String getExtension() {
        return fields.get("extension");
    }

    public String getCallId() {
        return fields.get("callId");
    }
}
