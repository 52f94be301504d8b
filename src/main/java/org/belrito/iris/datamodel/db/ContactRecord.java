package org.belrito.iris.datamodel.db;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

/**
 * greenDAO entity for the CONTACT table: a stored contact. It is keyed by its IM address (impId,
 * stored as CONTACT_ID and IMP_ID), which also keys its numbers, details and address rows; its
 * contact id is the id the contact storage on the server gives it (stored as PRIVATE_ID, the id
 * that favourites and group members point at). Contact type is 0 device contact, 1 synced from the
 * server, 2 both. Two records are equal when their user ids are.
 */
public class ContactRecord implements Serializable {

    private String impId;
    private String contactId;
    private String userId;
    private String jid;
    private String firstName;
    private String lastName;
    private String displayName;
    String nickName;
    String company;
    private String email;
    private String phoneNumber;
    private int contactType;
    private String lastUpdated;
    private int source;

    private transient DaoSession daoSession;
    private ContactAddress address;
    private ContactDetails details;
    private List<ContactNumber> numbers;

    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public String getImpId() {
        return impId;
    }

    public void setImpId(String impId) {
        this.impId = impId;
    }

    /** The IM address chats and presence use: the impId. */
    public String getImAddress() {
        return impId;
    }

    public void setImAddress(String imAddress) {
        this.impId = imAddress;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    /** The contact-storage id under the name the favourites and groups code uses. */
    public String getPrivateId() {
        return contactId;
    }

    public void setPrivateId(String privateId) {
        this.contactId = privateId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /** The contact's id in the enterprise directory: its user id; device contacts have none. */
    public String getExternalId() {
        return userId;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public int getContactType() {
        return contactType;
    }

    public void setContactType(int contactType) {
        this.contactType = contactType;
    }

    /** When the contact was last changed, in milliseconds as text. */
    public String getModifiedTime() {
        return lastUpdated;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    /** The address row with this contact's impId, loaded once from the session. */
    public ContactAddress getAddress() {
        if (address == null && daoSession != null && impId != null) {
            address = daoSession.getContactAddressDao().load(impId);
        }
        return address;
    }

    public void setAddress(ContactAddress address) {
        this.address = address;
    }

    /** The details row with this contact's impId, loaded once from the session. */
    public ContactDetails getDetails() {
        if (details == null && daoSession != null && impId != null) {
            details = daoSession.getContactDetailsDao().load(impId);
        }
        return details;
    }

    public void setDetails(ContactDetails details) {
        this.details = details;
    }

    /** The number rows with this contact's impId, loaded once from the session. */
    public List<ContactNumber> getNumbers() {
        if (numbers == null && daoSession != null && impId != null) {
            numbers = daoSession.getContactNumberDao().queryBuilder()
                    .where(ContactNumberDao.Properties.ContactId.eq(impId)).list();
        }
        return numbers;
    }

    public void setNumbers(List<ContactNumber> numbers) {
        this.numbers = numbers;
    }

    @Override
    public boolean equals(Object o) {
        return o == this || (o instanceof ContactRecord && userId != null && userId.equalsIgnoreCase(((ContactRecord) o).userId));
    }

    @Override
    public int hashCode() {
        return userId != null ? userId.toLowerCase(Locale.ROOT).hashCode() : 0;
    }
}
