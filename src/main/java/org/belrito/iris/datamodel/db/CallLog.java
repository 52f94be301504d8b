package org.belrito.iris.datamodel.db;

import java.io.Serializable;

/**
 * greenDAO entity for the CALL_LOG table: one entry of the call server's call history, keyed by
 * its call log id. callType is 0 placed, 1 received, 2 missed; time is the start in milliseconds.
 */
public class CallLog implements Serializable {

    /** Entries younger than this show their date and time on one line. */
    private static final long RECENT_MILLIS = 24L * 60 * 60 * 1000;

    String callLogId;
    String countryCode;
    String phoneNumber;
    String name;
    Integer callType;
    String callSubtype;
    String dialedNumber;
    String calledNumber;
    String userId;
    String impId;
    String conferenceId;
    long time;
    String startTime;
    String answerTime;
    String releaseTime;
    String serviceName;
    String redirectReason;
    String extension;
    String callId;
    String direction;
    boolean missed;

    CallLog() {
    }

    public CallLog(String callLogId, String countryCode, String phoneNumber, String name, Integer callType,
                   String callSubtype, String dialedNumber, String calledNumber, String userId, String impId,
                   String conferenceId, long time, String startTime, String answerTime, String releaseTime,
                   String serviceName, String redirectReason, String extension, String callId, String direction,
                   boolean missed) {
        this.callLogId = callLogId;
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
        this.name = name;
        this.callType = callType;
        this.callSubtype = callSubtype;
        this.dialedNumber = dialedNumber;
        this.calledNumber = calledNumber;
        this.userId = userId;
        this.impId = impId;
        this.conferenceId = conferenceId;
        this.time = time;
        this.startTime = startTime;
        this.answerTime = answerTime;
        this.releaseTime = releaseTime;
        this.serviceName = serviceName;
        this.redirectReason = redirectReason;
        this.extension = extension;
        this.callId = callId;
        this.direction = direction;
        this.missed = missed;
    }

    public String getCallLogId() {
        return callLogId;
    }

    public Integer getCallType() {
        return callType;
    }

    public String getName() {
        return name;
    }

    /** The other party's number, also the key the contact lookups of the list use. */
    public String getNumber() {
        return phoneNumber;
    }

    public long getTimestamp() {
        return time;
    }

    public boolean isMissed() {
        return missed;
    }

    public boolean isOutgoing() {
        return callType != null && callType == 0;
    }

    public boolean isRecent() {
        return System.currentTimeMillis() - time < RECENT_MILLIS;
    }

    /** The own number an incoming call was made to; none for placed calls. */
    public String getSubtitle() {
        return isOutgoing() ? null : calledNumber;
    }

    /** Whether the call came through a hunt group, whose name the server gives as the service. */
    public boolean isHuntGroupCall() {
        return "hunt-group".equalsIgnoreCase(redirectReason);
    }

    public String getHuntGroupName() {
        return serviceName;
    }
}
