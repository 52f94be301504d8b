/*
 * Maps SpstnAccessNumber objects to and from the four text columns of UCAA_SPSTN_ACCESS_NUMBER
 * through BaseDao. Writes go through bindValues, which fills statement parameters 1 to 4 in column
 * order. Reads go through readEntity, which takes the same four columns from a cursor, starting at
 * the offset it is given. Both depend on the column order fixed by Properties and createTable. The
 * key type is Void and both key methods return null, so rows are found by queries on CONTACT_ID,
 * as UCaaSSubscriberDetails does for its access numbers.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for SpstnAccessNumber rows in UCAA_SPSTN_ACCESS_NUMBER. The rows have no key of their own;
 * a subscriber's rows are deleted by CONTACT_ID and written again with the subscriber.
 */
public class SpstnAccessNumberDao extends BaseDao<SpstnAccessNumber, Void> {

    public static final String TABLENAME = "UCAA_SPSTN_ACCESS_NUMBER";

    /**
     * Ordinals 0 to 3 must match the column order in createTable, the bind indexes (ordinal plus
     * one) and the cursor offsets in readEntity; the entity field userId is stored under the
     * column CONTACT_ID.
     */
    public static class Properties {
        public final static Property ContactId = new Property(0, String.class, "userId", false, "CONTACT_ID");
        public final static Property Description = new Property(1, String.class, "description", false, "DESCRIPTION");
        public final static Property Number = new Property(2, String.class, "number", false, "NUMBER");
        public final static Property Locale = new Property(3, String.class, "locale", false, "LOCALE");
    }

    public SpstnAccessNumberDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false the statement fails when the table already exists. No column has
        // a constraint, so duplicate rows and rows with every column null are accepted.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"UCAA_SPSTN_ACCESS_NUMBER\" (" +
                "\"CONTACT_ID\" TEXT,\"DESCRIPTION\" TEXT,\"NUMBER\" TEXT,\"LOCALE\" TEXT);");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, SpstnAccessNumber e) {
        // Clearing first means a statement reused for several rows carries no value over from the
        // previous entity.
        stmt.clearBindings();
        bind(stmt, 1, e.getUserId());
        bind(stmt, 2, e.getDescription());
        bind(stmt, 3, e.getNumber());
        bind(stmt, 4, e.getLocale());
    }

    @Override
    SpstnAccessNumber newEntity() {
        return new SpstnAccessNumber();
    }

    @Override
    public void readEntity(Cursor c, SpstnAccessNumber e, int offset) {
        e.setUserId(getString(c, offset));
        e.setDescription(getString(c, offset + 1));
        e.setNumber(getString(c, offset + 2));
        e.setLocale(getString(c, offset + 3));
    }

    @Override
    public Void readKey(Cursor cursor, int offset) {
        return null;
    }

    @Override
    public Void getKey(SpstnAccessNumber entity) {
        return null;
    }
}
