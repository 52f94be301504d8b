/*
 * Maps FavoriteRecord objects to FAVORITE rows and back for greenDAO. Property ordinal n is bound
 * at position n + 1 and read at cursor offset + n, in CREATE TABLE order.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;

import com.belrito.android.umslibrary.model.FavoriteRecord;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for FavoriteRecord rows in FAVORITE: the contact-storage id of each favourite contact and
 * its place in the favourites list, keyed by that id.
 */
public class FavoriteDao extends BaseDao<FavoriteRecord, String> {

    public static final String TABLENAME = "FAVORITE";

    public static class Properties {
        public final static Property ContactId = new Property(0, String.class, "contactId", true, "CONTACT_ID");
        public final static Property Sequence = new Property(1, int.class, "sequence", false, "FAVORITE_SEQUENCE");
    }

    public FavoriteDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // With CONTACT_ID as the primary key there is at most one row per favourite contact.
        // FAVORITE_SEQUENCE is NOT NULL because sequence is an int.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"FAVORITE\" (" +
                "\"CONTACT_ID\" TEXT PRIMARY KEY,\"FAVORITE_SEQUENCE\" INTEGER NOT NULL);");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, FavoriteRecord e) {
        stmt.clearBindings();
        bind(stmt, 1, e.getContactId());
        bind(stmt, 2, e.getSequence());
    }

    @Override
    FavoriteRecord newEntity() {
        return new FavoriteRecord();
    }

    @Override
    public void readEntity(Cursor c, FavoriteRecord e, int offset) {
        e.setContactId(getString(c, offset));
        e.setSequence(c.getInt(offset + 1));
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the first column, so it is read at the row's offset.
        return getString(cursor, offset);
    }

    @Override
    public String getKey(FavoriteRecord entity) {
        // A null entity yields a null key instead of an exception.
        return entity != null ? entity.getContactId() : null;
    }
}
