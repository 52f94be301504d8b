package org.belrito.iris.datamodel.db;

import java.io.Serializable;
import java.util.List;

/**
 * greenDAO entity for the GROUP_MEMBER table: a contact in a contact group. The contact id is the
 * contact's contact-storage id (the contact's PRIVATE_ID).
 */
public class GroupMember implements Serializable {

    private String contactId;
    private String groupId;

    private transient DaoSession daoSession;
    private transient ContactRecord contact;

    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /** The stored contact this member is, loaded once from the session; null if not stored. */
    public ContactRecord getContact() {
        if (contact == null && daoSession != null && contactId != null) {
            List<ContactRecord> found = daoSession.getContactDao().queryBuilder()
                    .where(ContactDao.Properties.PrivateId.eq(contactId)).limit(1).list();
            contact = found.isEmpty() ? null : found.get(0);
        }
        return contact;
    }
}
