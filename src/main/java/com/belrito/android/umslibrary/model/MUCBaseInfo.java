/*
 * Carries one room event as plain fields read through getters; after filling, only the info type,
 * timeout and participants can be changed, through their setters. Nothing checks or converts
 * values, so any field may be null, including the boxed Integer and Long ones.
 */
package com.belrito.android.umslibrary.model;

/**
 * One room event of the user's queue: an action (join, leave, kick, created, join_request,
 * join_accepted, join_rejected) or an invitation, with who did it and when. Timeout is in
 * seconds.
 */
public class MUCBaseInfo {

    private String roomJid;
    /**
     * Boxed so that a missing type stays null; unboxing it to int while null throws a
     * NullPointerException.
     */
    private Integer mucInfoType;
    private String participantNick;
    private String firstName;
    private String lastName;
    private String role;
    private String phoneId;
    private String action;
    private String pnId;
    private String guestJID;
    /**
     * Boxed Long like createdTs: null when absent, so arithmetic on it needs a null check first.
     */
    private Long timeout;
    private String iqId;
    private String inviterJid;
    /**
     * Held as one string rather than a list; nothing here splits or parses its contents.
     */
    private String participants;
    private Long createdTs;
    private String status;
    private String errorCode;
    private String errorType;
    private String mucKey;

    public String getRoomJid() {
        return roomJid;
    }

    public Integer getMucInfoType() {
        return mucInfoType;
    }

    public void setMucInfoType(Integer mucInfoType) {
        this.mucInfoType = mucInfoType;
    }

    public String getParticipantNick() {
        return participantNick;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getRole() {
        return role;
    }

    public String getPhoneId() {
        return phoneId;
    }

    public String getAction() {
        return action;
    }

    public String getPnId() {
        return pnId;
    }

    public String getGuestJID() {
        return guestJID;
    }

    public Long getTimeout() {
        return timeout;
    }

    public void setTimeout(Long timeout) {
        this.timeout = timeout;
    }

    public String getIqId() {
        return iqId;
    }

    public String getInviterJid() {
        return inviterJid;
    }

    public String getParticipants() {
        return participants;
    }

    public void setParticipants(String participants) {
        this.participants = participants;
    }

    public Long getCreatedTs() {
        return createdTs;
    }

    public String getStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getMucKey() {
        return mucKey;
    }
}
