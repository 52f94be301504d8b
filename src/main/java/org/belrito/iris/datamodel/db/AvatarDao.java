/*
 * Stores Avatar entries in AVATAR through greenDAO, one row per user, with the user id serving as
 * the primary key that getKey and readKey return. The two numeric columns may be NULL and come
 * back as null through BaseDao.getLong, not as zero.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for Avatar rows in AVATAR, keyed by user id.
 */
public class AvatarDao extends BaseDao<Avatar, String> {

    public static final String TABLENAME = "AVATAR";

    public static class Properties {
        public final static Property UserId = new Property(0, String.class, "userId", true, "USER_ID");
        public final static Property Timestamp = new Property(1, Long.class, "timestamp", false, "TIMESTAMP");
        public final static Property Size = new Property(2, Long.class, "size", false, "SIZE");
    }

    public AvatarDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"AVATAR\" (" +
                "\"USER_ID\" TEXT PRIMARY KEY,\"TIMESTAMP\" INTEGER,\"SIZE\" INTEGER);");
    }

    /** Deletes every avatar row, keeping the table (as VCardDao.dropTable does). */
    public static void dropTable(Database db) {
        clear(db, TABLENAME);
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, Avatar e) {
        stmt.clearBindings();
        bind(stmt, 1, e.userId);
        bind(stmt, 2, e.timestamp);
        bind(stmt, 3, e.size);
    }

    @Override
    Avatar newEntity() {
        return new Avatar();
    }

    @Override
    public void readEntity(Cursor c, Avatar e, int offset) {
        // The key column is read like an ordinary field here, since userId is both the entity's
        // field and its primary key.
        e.userId = getString(c, offset);
        e.timestamp = getLong(c, offset + 1);
        e.size = getLong(c, offset + 2);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return getString(cursor, offset);
    }

    @Override
    public String getKey(Avatar entity) {
        // A null userId gives a null key, so BaseDao.hasKey reports such an avatar as having no
        // key.
        return entity != null ? entity.userId : null;
    }
}
