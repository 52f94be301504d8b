/*
 * Holds one contact's details as plain strings, plus two int flags that mark where the contact
 * came from. Several getters and setters read or write the same field, so a value set under one
 * name is read back under another. Derived getters pick a fallback when a field is null or empty:
 * the number or the extension, the number or the jid, the user id or the jid. Equality and hashing
 * use one lowercased key, taken from the jid, else the user id, else the id, so contacts from
 * different sources can match.
 */
package com.belrito.android.xsilibrary.model;

import java.io.Serializable;

/**
 * A directory or address book contact. Several screens read the same field under other names:
 * the work phone is the number, the IM address and primary id the jid, the bridge details and
 * bridge user id the bridge id, the conference id the conference PIN. Contact type 2 marks a
 * contact of the phone's own address book.
 */
public class ChatContact implements Serializable, Cloneable {
    /**
     * Last choice for the equality key: key() uses it only when both jid and userId are null or
     * empty.
     */
    private String id;
    /**
     * First choice for the equality key, and the fallback that getAddress and getSelectionId
     * return.
     */
    private String jid;
    /**
     * Second choice for the equality key, and the only field getDomain parses.
     */
    private String userId;
    private String impId;
    private String firstName;
    private String lastName;
    private String displayName;
    private String name;
    /**
     * Shared by setNumber and setWorkPhone, and read by every work, line and phone number getter.
     * It is the first choice of getCallNumber and getAddress.
     */
    private String number;
    private String extension;
    private String mobile;
    private String personalPhone;
    private String homePhone;
    private String pager;
    private String email;
    private String street;
    private String street2;
    private String city;
    private String state;
    private String postalCode;
    private String country;
    private String location;
    private String department;
    private String title;
    private String groupId;
    private String roomId;
    private String bridgeId;
    private String yahooId;
    private String conferenceNumber;
    private String conferencePin;
    private String hiraganaFirstName;
    private String hiraganaLastName;
    private String statusText;
    private String contactStatus;
    private String presenceStatus;
    private String contactId;
    private String photoUri;
    /**
     * Stays 0 until set. Only isLocalContact reads it, and only the value 2 counts there.
     */
    private int source;
    /**
     * Stays 0 until set, so isLocal is false by default. The value 2 makes both isLocal and
     * isLocalContact true.
     */
    private int contactType;

    public String getBridgeDetails() {
        return bridgeId;
    }

    public String getBridgeId() {
        return bridgeId;
    }

    public String getBridgeUserId() {
        return bridgeId;
    }

    public String getCity() {
        return city;
    }

    public String getConferenceId() {
        return conferencePin;
    }

    public String getConferenceNumber() {
        return conferenceNumber;
    }

    public String getConferencePin() {
        return conferencePin;
    }

    public String getContactId() {
        return contactId;
    }

    public String getContactUri() {
        return photoUri;
    }

    public String getCountry() {
        return country;
    }

    public String getDepartment() {
        return department;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getExtension() {
        return extension;
    }

    public String getFallbackId() {
        return userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getHiraganaFirstName() {
        return hiraganaFirstName;
    }

    public String getHiraganaLastName() {
        return hiraganaLastName;
    }

    public String getHomePhone() {
        return homePhone;
    }

    public String getId() {
        return id;
    }

    public String getImAddress() {
        return jid;
    }

    public String getImpId() {
        return impId;
    }

    public String getJid() {
        return jid;
    }

    public String getLastName() {
        return lastName;
    }

    public String getLineUri() {
        return number;
    }

    public String getLocalImageId() {
        return contactId;
    }

    public String getLocation() {
        return location;
    }

    public String getLookupKey() {
        return contactId;
    }

    public String getMobileNumber() {
        return mobile;
    }

    public String getMobilePhone() {
        return mobile;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getPager() {
        return pager;
    }

    public String getPagerNumber() {
        return pager;
    }

    public String getPersonalNumber() {
        return personalPhone;
    }

    public String getPersonalPhone() {
        return personalPhone;
    }

    public String getPhoneNumber() {
        return number;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getPrimaryId() {
        return jid;
    }

    public String getRegistrations() {
        return userId;
    }

    public String getRemoteParty() {
        return conferencePin;
    }

    public String getSecondaryId() {
        return impId;
    }

    public String getState() {
        return state;
    }

    public String getStreet() {
        return street;
    }

    public String getStreet2() {
        return street2;
    }

    public String getTitle() {
        return title;
    }

    public String getUserId() {
        return userId;
    }

    public String getWorkNumber() {
        return number;
    }

    public String getWorkPhone() {
        return number;
    }

    public void setAddressLine1(String addressLine1) {
        street = addressLine1;
    }

    public void setAddressLine2(String addressLine2) {
        street2 = addressLine2;
    }

    public void setBridgeId(String bridgeId) {
        this.bridgeId = bridgeId;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setConferenceNumber(String conferenceNumber) {
        this.conferenceNumber = conferenceNumber;
    }

    public void setConferencePin(String conferencePin) {
        this.conferencePin = conferencePin;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public void setContactStatus(String contactStatus) {
        this.contactStatus = contactStatus;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEmailAddress(String emailAddress) {
        email = emailAddress;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * Writes the field that getHiraganaFirstName reads. The setter's spelling differs from the
     * getter's, so search for both names when renaming.
     */
    public void setHiranganaFirstName(String hiranganaFirstName) {
        hiraganaFirstName = hiranganaFirstName;
    }

    public void setHiranganaLastName(String hiranganaLastName) {
        hiraganaLastName = hiranganaLastName;
    }

    public void setHomePhone(String homePhone) {
        this.homePhone = homePhone;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImpId(String impId) {
        this.impId = impId;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setMobilePhone(String mobilePhone) {
        mobile = mobilePhone;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPager(String pager) {
        this.pager = pager;
    }

    public void setPagerNumber(String pagerNumber) {
        pager = pagerNumber;
    }

    public void setPersonalPhone(String personalPhone) {
        this.personalPhone = personalPhone;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    public void setPresenceStatus(String presenceStatus) {
        this.presenceStatus = presenceStatus;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Writes the same field as setNumber. When both are called, the later call wins.
     */
    public void setWorkPhone(String workPhone) {
        number = workPhone;
    }

    public void setYahooId(String yahooId) {
        this.yahooId = yahooId;
    }

    /**
     * Writes the same field that getPostalCode reads. It has no separate zip field.
     */
    public void setZip(String zip) {
        postalCode = zip;
    }

    /**
     * Falls back only when asked to. With number "" and extension "1234", true returns "1234" and
     * false returns "". A null number is treated the same as "".
     */
    public String getPhoneNumber(boolean orExtension) {
        return orExtension && isEmpty(number) ? extension : number;
    }

    /**
     * Same result as getPhoneNumber(true). The extension is returned even when it is also null or
     * empty.
     */
    public String getCallNumber() {
        return isEmpty(number) ? extension : number;
    }

    /**
     * Picks a dialable number first, else the IM address. With number null and jid "a@b", it
     * returns "a@b".
     */
    public String getAddress() {
        return isEmpty(number) ? jid : number;
    }

    /**
     * The user id comes first here, which is the reverse of key(): equals prefers the jid while
     * this prefers the user id.
     */
    public String getSelectionId() {
        return isEmpty(userId) ? jid : userId;
    }

    /**
     * Returns the text after the first '@' in the user id. "u@d" gives "d", "u@d@e" gives "d@e",
     * "u@" gives "", and a null user id or one without '@' gives null.
     */
    public String getDomain() {
        int at = userId == null ? -1 : userId.indexOf('@');
        return at < 0 ? null : userId.substring(at + 1);
    }

    public String getGroupName() {
        return groupId;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public void setContactType(int contactType) {
        this.contactType = contactType;
    }

    /**
     * Looks at contactType alone. A contact with only source 2 is local for isLocalContact but not
     * here.
     */
    public boolean isLocal() {
        return contactType == 2;
    }

    /** An address-book contact, or a stored one (source 2, ContactsManager.toContactInfoList). */
    public boolean isLocalContact() {
        return contactType == 2 || source == 2;
    }

    /**
     * A shallow copy: every field is a String or an int, so the copy's fields can be reassigned
     * without touching the original.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot be reached while the class implements Cloneable. It only turns the checked
            // exception into an unchecked one.
            throw new AssertionError(e);
        }
    }

    /**
     * Contacts are the same person when their jids match, else their user ids, else their ids
     * (ignoring case).
     */
    @Override
    public boolean equals(Object o) {
        // Compares keys, not the fields they came from. A contact whose jid is "X" equals one with
        // no jid whose user id is "x". A contact whose key is null equals only itself.
        return o == this || (o instanceof ChatContact && key() != null && key().equals(((ChatContact) o).key()));
    }

    @Override
    public int hashCode() {
        // Matches equals: a null key falls back to identity, so such a contact hashes apart from
        // all others. Setting jid, userId or id changes the hash, so do not change them while the
        // contact sits in a HashSet or HashMap key.
        return key() == null ? System.identityHashCode(this) : key().hashCode();
    }

    /**
     * An empty jid or userId is skipped, but id is taken as it stands, even when empty.
     * Lowercasing makes the match ignore case.
     */
    private String key() {
        String key = !isEmpty(jid) ? jid : !isEmpty(userId) ? userId : id;
        return key == null ? null : key.toLowerCase();
    }

    /**
     * Only null and "" count as empty, so a value of spaces is kept as a real value.
     */
    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
