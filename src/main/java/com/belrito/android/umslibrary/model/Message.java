/*
 * Holds one message as mutable fields with getters and setters, and implements Serializable so it
 * can pass through Java serialization. The only derived value is getWindowWithoutType, which
 * strips a trailing hyphen and the message type from the window id. Every other getter returns its
 * stored field unchanged, with no checks on the values.
 */
package com.belrito.android.umslibrary.model;

import com.belrito.android.umslibrary.model.attachment.Attachment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A chat, SMS or group message as the server stores it. msgStatus and isSender are the sending
 * device's own state (16 sending, 2 sent, 8 failed; 4 unread and 2 read for received ones).
 */
public class Message implements Serializable {

    private String msgId;
    private String from;
    private String to;
    private String body;
    private String type;
    private String customType;
    private String windowId;
    private String contactId;
    private String domain;
    private String participant;
    /**
     * Declared as ArrayList, which is Serializable, so the member list can be written out with the
     * message; JID is Serializable too.
     */
    private ArrayList<JID> members;
    private List<Attachment> attachments;
    private long createdTs;
    private boolean read;
    private int msgStatus;
    private boolean isSender;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCustomType() {
        return customType;
    }

    public void setCustomType(String customType) {
        this.customType = customType;
    }

    public String getWindowId() {
        return windowId;
    }

    public void setWindowId(String windowId) {
        this.windowId = windowId;
    }

    /** The window id without the "-type" ending the app adds, as the server knows it. */
    public String getWindowWithoutType() {
        // Strips only when both values are set and the id ends with a hyphen plus the type:
        // "abc-chat" with type "chat" is stripped, "abc-sms" with type "chat" is not.
        if (windowId != null && type != null && windowId.endsWith("-" + type)) {
            // Cuts the type length plus one for the hyphen: "abc-chat" has length 8, minus 4 minus
            // 1 leaves 3, so the result is "abc".
            return windowId.substring(0, windowId.length() - type.length() - 1);
        }
        // A null windowId returns null; a null type or a missing suffix returns the id unchanged.
        return windowId;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getParticipant() {
        return participant;
    }

    public void setParticipant(String participant) {
        this.participant = participant;
    }

    public ArrayList<JID> getMembers() {
        return members;
    }

    public void setMembers(ArrayList<JID> members) {
        this.members = members;
    }

    public List<Attachment> getAttachmentsList() {
        return attachments;
    }

    public void setAttachmentsList(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    public long getCreatedTs() {
        return createdTs;
    }

    public void setCreatedTs(long createdTs) {
        this.createdTs = createdTs;
    }

    /**
     * read has no setter, so it is set only by reflection and otherwise stays false.
     */
    public boolean isRead() {
        return read;
    }

    public int getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(int msgStatus) {
        this.msgStatus = msgStatus;
    }

    public boolean isSender() {
        return isSender;
    }

    public void setIsSender(boolean isSender) {
        this.isSender = isSender;
    }
}
