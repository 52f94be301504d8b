/*
 * Maps one ContactDetails object to one CONTACT_DETAILS row and back for greenDAO. createTable
 * builds the table, bindValues writes the eight fields into an insert or update statement, and
 * readEntity and readKey fill an object or its key from a cursor row. Each column appears in three
 * places that are tied by position: its Property ordinal, its bind position and its cursor offset.
 * Ordinal n is bound at position n + 1 and read at offset + n, so a column that is added or moved
 * must change in all three places and in the CREATE TABLE text.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for ContactDetails rows in CONTACT_DETAILS, keyed by the contact's impId (CONTACT_ID).
 */
public class ContactDetailsDao extends BaseDao<ContactDetails, String> {

    public static final String TABLENAME = "CONTACT_DETAILS";

    public static class Properties {
        /**
         * Only ContactId passes true as the primary-key flag, which matches CONTACT_ID TEXT
         * PRIMARY KEY in the table text. Every other column is nullable TEXT.
         */
        public final static Property ContactId = new Property(0, String.class, "contactId", true, "CONTACT_ID");
        public final static Property HiraganaFirstName = new Property(1, String.class, "hiraganaFirstName", false, "HIRAGANA_FIRST_NAME");
        public final static Property HiraganaLastName = new Property(2, String.class, "hiraganaLastName", false, "HIRAGANA_LAST_NAME");
        public final static Property Title = new Property(3, String.class, "title", false, "TITLE");
        public final static Property Location = new Property(4, String.class, "location", false, "LOCATION");
        public final static Property Department = new Property(5, String.class, "department", false, "DEPARTMENT");
        public final static Property Web = new Property(6, String.class, "web", false, "WEB");
        public final static Property Name = new Property(7, String.class, "name", false, "NAME");
    }

    public ContactDetailsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS, so it can also run
        // against a database that already has the table, as DaoMaster's upgrade path does.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"CONTACT_DETAILS\" (" +
                "\"CONTACT_ID\" TEXT PRIMARY KEY,\"HIRAGANA_FIRST_NAME\" TEXT,\"HIRAGANA_LAST_NAME\" TEXT," +
                "\"TITLE\" TEXT,\"LOCATION\" TEXT,\"DEPARTMENT\" TEXT,\"WEB\" TEXT,\"NAME\" TEXT);");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, ContactDetails e) {
        // Clearing first drops the values that the previous row bound to a reused statement.
        stmt.clearBindings();
        bind(stmt, 1, e.getContactId());
        bind(stmt, 2, e.getHiraganaFirstName());
        bind(stmt, 3, e.getHiraganaLastName());
        bind(stmt, 4, e.getTitle());
        bind(stmt, 5, e.getLocation());
        bind(stmt, 6, e.getDepartment());
        bind(stmt, 7, e.getWeb());
        bind(stmt, 8, e.getName());
    }

    @Override
    ContactDetails newEntity() {
        return new ContactDetails();
    }

    @Override
    public void readEntity(Cursor c, ContactDetails e, int offset) {
        e.setContactId(getString(c, offset));
        e.setHiraganaFirstName(getString(c, offset + 1));
        e.setHiraganaLastName(getString(c, offset + 2));
        e.setTitle(getString(c, offset + 3));
        e.setLocation(getString(c, offset + 4));
        e.setDepartment(getString(c, offset + 5));
        e.setWeb(getString(c, offset + 6));
        e.setName(getString(c, offset + 7));
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is CONTACT_ID, the first column, so it is read at the row's offset itself.
        return getString(cursor, offset);
    }

    @Override
    public String getKey(ContactDetails entity) {
        return entity != null ? entity.getContactId() : null;
    }
}
