/*
 * Holds a contact's vCard fields as mutable strings plus a timestamp. contactId is reachable under
 * two names: getContactId/setContactId and getJid/setJid read and write the same field, and Gson
 * maps it to the JSON key "jid". Equality and hashing both rest on that id alone, compared without
 * regard to case. Beans for one contact therefore count as one key in a HashSet or HashMap,
 * whatever their other fields hold.
 */
package com.belrito.android.umslibrary.model;

import com.google.gson.annotations.SerializedName;

/**
 * A user's vCard (table VCARD, keyed by the user's JID): the Base64 vCard XML as the server sends
 * it, and the fields the app reads out of it (SIP URI, conference numbers, room JID, avatar).
 */
public class VCardBean {

    private String sipURI;
    private String confCall;
    private String avatar;
    private String mimeType;
    private String chat;
    private Long ts;
    /**
     * Gson reads and writes this field under the key "jid" instead of its Java name.
     */
    @SerializedName("jid")
    private String contactId;
    private String platformSelection;
    private String webexMeetingsUrl;
    private String webexMeetingsSipUrl;
    private String vcard;
    private String prodId;

    public VCardBean() {
    }

    /**
     * Sets every field except vcard and prodId, which stay null until their setters run.
     */
    public VCardBean(String sipURI, String confCall, String avatar, String mimeType, String chat, Long ts,
                     String contactId, String platformSelection, String webexMeetingsUrl,
                     String webexMeetingsSipUrl) {
        this.sipURI = sipURI;
        this.confCall = confCall;
        this.avatar = avatar;
        this.mimeType = mimeType;
        this.chat = chat;
        this.ts = ts;
        this.contactId = contactId;
        this.platformSelection = platformSelection;
        this.webexMeetingsUrl = webexMeetingsUrl;
        this.webexMeetingsSipUrl = webexMeetingsSipUrl;
    }

    public String getSipURI() {
        return sipURI;
    }

    public void setSipURI(String sipURI) {
        this.sipURI = sipURI;
    }

    public String getConfCall() {
        return confCall;
    }

    public void setConfCall(String confCall) {
        this.confCall = confCall;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getChat() {
        return chat;
    }

    public void setChat(String chat) {
        this.chat = chat;
    }

    public Long getTs() {
        return ts;
    }

    public void setTs(Long ts) {
        this.ts = ts;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getJid() {
        return contactId;
    }

    public void setJid(String jid) {
        this.contactId = jid;
    }

    public String getPlatformSelection() {
        return platformSelection;
    }

    public void setPlatformSelection(String platformSelection) {
        this.platformSelection = platformSelection;
    }

    public String getWebexMeetingsUrl() {
        return webexMeetingsUrl;
    }

    public void setWebexMeetingsUrl(String webexMeetingsUrl) {
        this.webexMeetingsUrl = webexMeetingsUrl;
    }

    public String getWebexMeetingsSipUrl() {
        return webexMeetingsSipUrl;
    }

    public void setWebexMeetingsSipUrl(String webexMeetingsSipUrl) {
        this.webexMeetingsSipUrl = webexMeetingsSipUrl;
    }

    public String getVcard() {
        return vcard;
    }

    public void setVcard(String vcard) {
        this.vcard = vcard;
    }

    public String getProdId() {
        return prodId;
    }

    public void setProdId(String prodId) {
        this.prodId = prodId;
    }

    /** Two beans are the same vCard when their JIDs are equal, ignoring case. */
    @Override
    public boolean equals(Object o) {
        // Needs a non-null id on this bean, and a null id on the other side gives false through
        // equalsIgnoreCase. For example "Ann@Host" equals "ann@host".
        return o instanceof VCardBean && contactId != null && contactId.equalsIgnoreCase(((VCardBean) o).contactId);
    }

    @Override
    public int hashCode() {
        // Lowercases before hashing so that ids equal under equalsIgnoreCase hash alike:
        // "Ann@Host" and "ann@host" both hash as "ann@host". A null id hashes to 0.
        return contactId == null ? 0 : contactId.toLowerCase().hashCode();
    }
}
