package org.belrito.iris.datamodel.db;

import java.util.List;

/**
 * greenDAO entity for the UCAA_SSUBSCRIBER_DETAILS table: a UCaaS subscriber found in the
 * directory, keyed by its user id (contactId), with its IM id and its meeting room (name, owner,
 * join URL, conference id, which is the bridge id, and chat room JID). Its dial-in numbers (UCAA_SPSTN_ACCESS_NUMBER, by user id) load on first use
 * while it is attached to a session.
 */
public class UCaaSSubscriberDetails {

    private String impId;
    private String activationType;
    private String status;
    private String conferenceId;
    private String name;
    private String ownerJid;
    private String joinUrl;
    private String mucroomJid;
    private String contactId;

    private DaoSession daoSession;
    private List<SpstnAccessNumber> accessNumbers;

    public UCaaSSubscriberDetails() {
    }

    public UCaaSSubscriberDetails(String impId, String activationType, String status, String conferenceId, String name,
                                  String ownerJid, String joinUrl, String mucroomJid, String contactId) {
        this.impId = impId;
        this.activationType = activationType;
        this.status = status;
        this.conferenceId = conferenceId;
        this.name = name;
        this.ownerJid = ownerJid;
        this.joinUrl = joinUrl;
        this.mucroomJid = mucroomJid;
        this.contactId = contactId;
    }

    public void setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public String getImpId() {
        return impId;
    }

    public void setImpId(String impId) {
        this.impId = impId;
    }

    public String getActivationType() {
        return activationType;
    }

    public void setActivationType(String activationType) {
        this.activationType = activationType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    /** The bridge of the subscriber's meeting room: its conference id. */
    public String getBridgeId() {
        return conferenceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwnerJid() {
        return ownerJid;
    }

    public void setOwnerJid(String ownerJid) {
        this.ownerJid = ownerJid;
    }

    public String getJoinUrl() {
        return joinUrl;
    }

    public void setJoinUrl(String joinUrl) {
        this.joinUrl = joinUrl;
    }

    public String getMucroomJid() {
        return mucroomJid;
    }

    public void setMucroomJid(String mucroomJid) {
        this.mucroomJid = mucroomJid;
    }

    /** The chat room of the subscriber's meeting room: its MUC room JID. */
    public String getChatId() {
        return mucroomJid;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public List<SpstnAccessNumber> getAccessNumbers() {
        if (accessNumbers == null && daoSession != null && contactId != null) {
            accessNumbers = daoSession.getSpstnAccessNumberDao().queryBuilder()
                    .where(SpstnAccessNumberDao.Properties.ContactId.eq(contactId)).list();
        }
        return accessNumbers;
    }

    public void setAccessNumbers(List<SpstnAccessNumber> accessNumbers) {
        this.accessNumbers = accessNumbers;
    }
}
