/*
 * Persists ContactAddress beans in CONTACT_ADDRESS through greenDAO, going through the bean's
 * getters and setters in one fixed column order. The key is the contactId, stored in CONTACT_ID
 * and returned by getKey and readKey. Because it is the primary key, a contact has at most one
 * address row.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for ContactAddress rows in CONTACT_ADDRESS, keyed by the contact's impId (CONTACT_ID). The
 * street is stored as STREET1, the column the contact search matches.
 */
public class ContactAddressDao extends BaseDao<ContactAddress, String> {

    public static final String TABLENAME = "CONTACT_ADDRESS";

    public static class Properties {
        public final static Property ContactId = new Property(0, String.class, "contactId", true, "CONTACT_ID");
        /**
         * The field is street but the column is STREET1, so a query on Properties.Street targets
         * STREET1.
         */
        public final static Property Street = new Property(1, String.class, "street", false, "STREET1");
        public final static Property Street2 = new Property(2, String.class, "street2", false, "STREET2");
        public final static Property City = new Property(3, String.class, "city", false, "CITY");
        public final static Property State = new Property(4, String.class, "state", false, "STATE");
        public final static Property PostalCode = new Property(5, String.class, "postalCode", false, "POSTAL_CODE");
        public final static Property Country = new Property(6, String.class, "country", false, "COUNTRY");
        public final static Property Region = new Property(7, String.class, "region", false, "REGION");
        /**
         * SOURCE is the only NOT NULL column, matching the primitive int field.
         */
        public final static Property Source = new Property(8, int.class, "source", false, "SOURCE");
    }

    public ContactAddressDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"CONTACT_ADDRESS\" (" +
                "\"CONTACT_ID\" TEXT PRIMARY KEY,\"STREET1\" TEXT,\"STREET2\" TEXT,\"CITY\" TEXT,\"STATE\" TEXT," +
                "\"POSTAL_CODE\" TEXT,\"COUNTRY\" TEXT,\"REGION\" TEXT,\"SOURCE\" INTEGER NOT NULL);");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, ContactAddress e) {
        stmt.clearBindings();
        bind(stmt, 1, e.getContactId());
        bind(stmt, 2, e.getStreet());
        bind(stmt, 3, e.getStreet2());
        bind(stmt, 4, e.getCity());
        bind(stmt, 5, e.getState());
        bind(stmt, 6, e.getPostalCode());
        bind(stmt, 7, e.getCountry());
        bind(stmt, 8, e.getRegion());
        // getSource returns an int, which boxes into the Integer overload of bind and is therefore
        // always bound, 0 included.
        bind(stmt, 9, e.getSource());
    }

    @Override
    ContactAddress newEntity() {
        return new ContactAddress();
    }

    @Override
    public void readEntity(Cursor c, ContactAddress e, int offset) {
        // The key column is read back into contactId here as an ordinary field.
        e.setContactId(getString(c, offset));
        e.setStreet(getString(c, offset + 1));
        e.setStreet2(getString(c, offset + 2));
        e.setCity(getString(c, offset + 3));
        e.setState(getString(c, offset + 4));
        e.setPostalCode(getString(c, offset + 5));
        e.setCountry(getString(c, offset + 6));
        e.setRegion(getString(c, offset + 7));
        // Read with getInt directly because SOURCE is NOT NULL and the field is a primitive int.
        e.setSource(c.getInt(offset + 8));
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return getString(cursor, offset);
    }

    @Override
    public String getKey(ContactAddress entity) {
        // A null contactId yields a null key, so BaseDao.hasKey reports the address as having no
        // key.
        return entity != null ? entity.getContactId() : null;
    }
}
