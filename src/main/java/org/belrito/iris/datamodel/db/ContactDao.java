/*
 * Persists ContactRecord entities in CONTACT through greenDAO and hands each attached entity the
 * session. The impId is written twice, into CONTACT_ID as the key and into IMP_ID, while
 * readEntity restores it from CONTACT_ID only; PRIVATE_ID carries the entity's contactId. Column
 * order in Properties, createTable, bindValues and readEntity must stay the same, with bind slots
 * one above cursor offsets.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for ContactRecord rows in CONTACT, keyed by CONTACT_ID, which holds the contact's impId (so
 * do IMP_ID and the CONTACT_ID of its number, details and address rows). PRIVATE_ID holds its
 * contact-storage id. Columns 5 to 7 are the FIRSTNAME, LASTNAME and DISPLAY_NAME that message
 * search matches.
 */
public class ContactDao extends BaseDao<ContactRecord, String> {

    public static final String TABLENAME = "CONTACT";

    public static class Properties {
        /**
         * The ContactId property maps the impId field, not contactId, so a query on
         * Properties.ContactId compares against impId values.
         */
        public final static Property ContactId = new Property(0, String.class, "impId", true, "CONTACT_ID");
        /**
         * PrivateId is the property for the entity's contactId field.
         */
        public final static Property PrivateId = new Property(1, String.class, "contactId", false, "PRIVATE_ID");
        public final static Property ImpId = new Property(2, String.class, "impId", false, "IMP_ID");
        public final static Property UserId = new Property(3, String.class, "userId", false, "USER_ID");
        public final static Property Jid = new Property(4, String.class, "jid", false, "JID");
        public final static Property FirstName = new Property(5, String.class, "firstName", false, "FIRSTNAME");
        public final static Property LastName = new Property(6, String.class, "lastName", false, "LASTNAME");
        public final static Property DisplayName = new Property(7, String.class, "displayName", false, "DISPLAY_NAME");
        public final static Property NickName = new Property(8, String.class, "nickName", false, "NICK_NAME");
        public final static Property Company = new Property(9, String.class, "company", false, "COMPANY");
        public final static Property Email = new Property(10, String.class, "email", false, "EMAIL");
        public final static Property PhoneNumber = new Property(11, String.class, "phoneNumber", false, "PHONE_NUMBER");
        public final static Property ContactType = new Property(12, int.class, "contactType", false, "CONTACT_TYPE");
        public final static Property LastUpdated = new Property(13, String.class, "lastUpdated", false, "LAST_UPDATED");
        public final static Property Source = new Property(14, int.class, "source", false, "SOURCE");
    }

    /**
     * Kept with its concrete type for attachEntity, which gives it to every entity greenDAO
     * attaches.
     */
    private final DaoSession daoSession;

    public ContactDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    public static void createTable(Database db, boolean ifNotExists) {
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"CONTACT\" (" +
                "\"CONTACT_ID\" TEXT PRIMARY KEY,\"PRIVATE_ID\" TEXT,\"IMP_ID\" TEXT,\"USER_ID\" TEXT,\"JID\" TEXT," +
                "\"FIRSTNAME\" TEXT,\"LASTNAME\" TEXT,\"DISPLAY_NAME\" TEXT,\"NICK_NAME\" TEXT,\"COMPANY\" TEXT," +
                "\"EMAIL\" TEXT,\"PHONE_NUMBER\" TEXT,\"CONTACT_TYPE\" INTEGER NOT NULL,\"LAST_UPDATED\" TEXT," +
                "\"SOURCE\" INTEGER NOT NULL);");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, ContactRecord e) {
        stmt.clearBindings();
        // Slots 1 and 3 both take getImpId, so impId "u7" writes "u7" to both CONTACT_ID and
        // IMP_ID.
        bind(stmt, 1, e.getImpId());
        bind(stmt, 2, e.getContactId());
        bind(stmt, 3, e.getImpId());
        bind(stmt, 4, e.getUserId());
        bind(stmt, 5, e.getJid());
        bind(stmt, 6, e.getFirstName());
        bind(stmt, 7, e.getLastName());
        bind(stmt, 8, e.getDisplayName());
        // nickName and company are read and written as fields, without getters, through package
        // access.
        bind(stmt, 9, e.nickName);
        bind(stmt, 10, e.company);
        bind(stmt, 11, e.getEmail());
        bind(stmt, 12, e.getPhoneNumber());
        bind(stmt, 13, e.getContactType());
        bind(stmt, 14, e.getModifiedTime());
        bind(stmt, 15, e.getSource());
    }

    @Override
    protected void attachEntity(ContactRecord entity) {
        // super.attachEntity runs first, so greenDAO's own attach step happens before the entity
        // gets the session.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    ContactRecord newEntity() {
        return new ContactRecord();
    }

    @Override
    public void readEntity(Cursor c, ContactRecord e, int offset) {
        // The key at offset goes into impId; offset + 2 (IMP_ID) is skipped because it holds the
        // same value.
        e.setImpId(getString(c, offset));
        e.setContactId(getString(c, offset + 1));
        e.setUserId(getString(c, offset + 3));
        e.setJid(getString(c, offset + 4));
        e.setFirstName(getString(c, offset + 5));
        e.setLastName(getString(c, offset + 6));
        e.setDisplayName(getString(c, offset + 7));
        e.nickName = getString(c, offset + 8);
        e.company = getString(c, offset + 9);
        e.setEmail(getString(c, offset + 10));
        e.setPhoneNumber(getString(c, offset + 11));
        // CONTACT_TYPE and SOURCE are NOT NULL, so getInt is used without the isNull check.
        e.setContactType(c.getInt(offset + 12));
        e.setLastUpdated(getString(c, offset + 13));
        e.setSource(c.getInt(offset + 14));
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return getString(cursor, offset);
    }

    @Override
    public String getKey(ContactRecord entity) {
        // A record without an impId has a null key, which BaseDao.hasKey treats as no key.
        return entity != null ? entity.getImpId() : null;
    }
}
