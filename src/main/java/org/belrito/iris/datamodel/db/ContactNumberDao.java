/*
 * Maps ContactNumber objects to CONTACT_NUMBER rows and back for greenDAO, in the same way as the
 * other DAOs here. Property ordinal n is bound at statement position n + 1 and read from cursor
 * column offset + n, in CREATE TABLE order. The key type is Void and both key methods return null,
 * so greenDAO holds no key for a row. Rows are found only by queries on CONTACT_ID, as
 * ContactRecord.getNumbers does.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for ContactNumber rows in CONTACT_NUMBER. The rows have no key of their own: a contact's
 * rows are deleted by CONTACT_ID and written again whenever the contact is saved.
 */
public class ContactNumberDao extends BaseDao<ContactNumber, Void> {

    public static final String TABLENAME = "CONTACT_NUMBER";

    public static class Properties {
        /**
         * No column is a primary key, so one contact may have any number of rows, and the table
         * does not reject duplicate rows.
         */
        public final static Property ContactId = new Property(0, String.class, "contactId", false, "CONTACT_ID");
        public final static Property Number = new Property(1, String.class, "number", false, "ADDRESS");
        public final static Property Type = new Property(2, int.class, "type", false, "TYPE");
        public final static Property Pin1 = new Property(3, String.class, "pin1", false, "PIN1");
        public final static Property Pin2 = new Property(4, String.class, "pin2", false, "PIN2");
        public final static Property Code = new Property(5, String.class, "code", false, "CODE");
        public final static Property Primary = new Property(6, boolean.class, "primary", false, "PRIMARY_NUMBER");
        public final static Property Source = new Property(7, int.class, "source", false, "SOURCE");
    }

    public ContactNumberDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // TYPE, PRIMARY_NUMBER and SOURCE are NOT NULL because their fields are primitives, which
        // always hold a value.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"CONTACT_NUMBER\" (" +
                "\"CONTACT_ID\" TEXT,\"ADDRESS\" TEXT,\"TYPE\" INTEGER NOT NULL,\"PIN1\" TEXT,\"PIN2\" TEXT," +
                "\"CODE\" TEXT,\"PRIMARY_NUMBER\" INTEGER NOT NULL,\"SOURCE\" INTEGER NOT NULL);");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, ContactNumber e) {
        stmt.clearBindings();
        bind(stmt, 1, e.getContactId());
        bind(stmt, 2, e.getNumber());
        bind(stmt, 3, e.getType());
        bind(stmt, 4, e.getPin1());
        bind(stmt, 5, e.getPin2());
        bind(stmt, 6, e.getCode());
        bind(stmt, 7, e.isPrimary());
        bind(stmt, 8, e.getSource());
    }

    @Override
    ContactNumber newEntity() {
        return new ContactNumber();
    }

    @Override
    public void readEntity(Cursor c, ContactNumber e, int offset) {
        e.setContactId(getString(c, offset));
        e.setNumber(getString(c, offset + 1));
        e.setType(c.getInt(offset + 2));
        e.setPin1(getString(c, offset + 3));
        e.setPin2(getString(c, offset + 4));
        e.setCode(getString(c, offset + 5));
        // The flag comes back from an integer column, and any nonzero value reads as true. For
        // example, 1 gives true and 0 gives false.
        e.setPrimary(c.getInt(offset + 6) != 0);
        e.setSource(c.getInt(offset + 7));
    }

    @Override
    public Void readKey(Cursor cursor, int offset) {
        // There is no key column, so nothing is read from the cursor.
        return null;
    }

    @Override
    public Void getKey(ContactNumber entity) {
        return null;
    }
}
