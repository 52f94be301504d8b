/*
 * Immutable apart from the read flag; the id, number and media type getters come in alias pairs
 * over single fields.
 */
package com.belrito.android.xsilibrary.core;

import java.util.Date;

/**
 * One voice message. messageType (also its media type for the recording path) is 1 for video and
 * 0 for audio; state 1024 marks a message that is not listed. Natural order is newest first.
 */
public class VoicemailMessage implements MessageItem, Comparable<VoicemailMessage> {
    private final String id;
    private final String number;
    private final String userId;
    private final String address;
    private final Date date;
    private final long duration;
    /**
     * The only non-final field, so setRead can mark a message read in place.
     */
    private boolean read;
    private final boolean urgent;
    private final boolean confidential;
    private final String redirectTarget;
    private final int messageType;
    private final int state;

    public VoicemailMessage(String id, String number, String userId, String address, Date date,
            long duration, boolean read, boolean urgent, boolean confidential,
            String redirectTarget, int messageType, int state) {
        this.id = id;
        this.number = number;
        this.userId = userId;
        this.address = address;
        this.date = date;
        this.duration = duration;
        this.read = read;
        this.urgent = urgent;
        this.confidential = confidential;
        this.redirectTarget = redirectTarget;
        this.messageType = messageType;
        this.state = state;
    }

    public String getId() {
        return id;
    }

    public String getMessageId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getPhoneNumber() {
        return number;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * The key the app searches the caller under: the user id, else the number.
     */
    public String getContactId() {
        // An empty user id counts as absent: userId "" with number "555" gives "555".
        return userId != null && userId.length() > 0 ? userId : number;
    }

    public String getAddress() {
        return address;
    }

    public Date getDate() {
        return date;
    }

    public long getDuration() {
        return duration;
    }

    @Override
    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isUrgent() {
        return urgent;
    }

    public boolean isConfidential() {
        return confidential;
    }

    public boolean isRedirected() {
        // Any non-null target counts, even an empty string.
        return redirectTarget != null;
    }

    public String getRedirectTarget() {
        return redirectTarget;
    }

    public int getMessageType() {
        return messageType;
    }

    /**
     * Returns the same value as getMessageType.
     */
    public int getMediaType() {
        return messageType;
    }

    public int getState() {
        return state;
    }

    @Override
    public int compareTo(VoicemailMessage other) {
        // Arguments are swapped so later dates sort first: a at 2000 ms and b at 1000 ms give
        // compare(1000, 2000) = -1, so a comes before b. A null date counts as 0 and sorts after
        // messages with positive times.
        return Long.compare(other.date == null ? 0 : other.date.getTime(), date == null ? 0 : date.getTime());
    }
}
