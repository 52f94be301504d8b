/*
 * Stores ContactInfo objects as rows of LOCATION, whose _id is an SQLite INTEGER PRIMARY KEY and
 * so stands for the row id. The entity keeps its id as an int while greenDAO works with Long keys,
 * so readEntity, getKey and updateKeyAfterInsert each convert between the two. After an insert,
 * the entity's id is set from the row id SQLite reports.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for the recent locations (ContactInfo rows) in LOCATION, keyed by the row id.
 */
public class LocationDao extends BaseDao<ContactInfo, Long> {

    public static final String TABLENAME = "LOCATION";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Text = new Property(1, String.class, "text", false, "TEXT");
        public final static Property TimeZoneId = new Property(2, String.class, "timeZoneId", false, "TIME_ZONE_ID");
        public final static Property Timestamp = new Property(3, Long.class, "timestamp", false, "TIMESTAMP");
    }

    public LocationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"LOCATION\" (" +
                "\"_id\" INTEGER PRIMARY KEY,\"TEXT\" TEXT,\"TIME_ZONE_ID\" TEXT,\"TIMESTAMP\" INTEGER);");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, ContactInfo e) {
        stmt.clearBindings();
        bind(stmt, 1, e.getId());
        bind(stmt, 2, e.getText());
        bind(stmt, 3, e.getTimeZoneId());
        bind(stmt, 4, e.getTimestamp());
    }

    @Override
    ContactInfo newEntity() {
        return new ContactInfo();
    }

    @Override
    public void readEntity(Cursor c, ContactInfo e, int offset) {
        e.setId(getInt(c, offset));
        e.setText(getString(c, offset + 1));
        e.setTimeZoneId(getString(c, offset + 2));
        // TIMESTAMP may be NULL; in that case the setter is skipped and the entity keeps whatever
        // value it was created with.
        Long timestamp = getLong(c, offset + 3);
        if (timestamp != null) {
            e.setTimestamp(timestamp);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return getLong(cursor, offset);
    }

    @Override
    public Long getKey(ContactInfo entity) {
        // The null check comes first because converting a null id to Long would throw; an entity
        // without an id gives a null key.
        return entity != null && entity.getId() != null ? Long.valueOf(entity.getId()) : null;
    }

    @Override
    protected Long updateKeyAfterInsert(ContactInfo entity, long rowId) {
        // The entity takes the row id narrowed to int, while the key returned to greenDAO is the
        // row id unchanged; for example, row 42 sets id 42 and returns 42L.
        entity.setId((int) rowId);
        return rowId;
    }
}
