/*
 * Maps LocationRecord objects to LOCATION_RECORD rows, with the label as the text primary key. A
 * full read builds each record through LocationRecord's five-argument constructor instead of
 * filling an empty entity. The second readEntity only refreshes the label on an existing object.
 * The column order in Properties, the table definition, bindValues and that constructor call has
 * to stay the same.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for the locations shared as attachments (LocationRecord rows) in LOCATION_RECORD, keyed by
 * the label, which is the id of the attachment the location belongs to.
 */
public class LocationRecordDao extends BaseDao<LocationRecord, String> {

    public static final String TABLENAME = "LOCATION_RECORD";

    public static class Properties {
        /**
         * LABEL is both the key and the link to the owning attachment, so at most one location row
         * can exist per attachment.
         */
        public final static Property Label = new Property(0, String.class, "label", true, "LABEL");
        public final static Property Category = new Property(1, String.class, "category", false, "CATEGORY");
        public final static Property Latitude = new Property(2, String.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(3, String.class, "longitude", false, "LONGITUDE");
        public final static Property Translation = new Property(4, String.class, "translation", false, "TRANSLATION");
    }

    public LocationRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"LOCATION_RECORD\" (" +
                "\"LABEL\" TEXT PRIMARY KEY,\"CATEGORY\" TEXT,\"LATITUDE\" TEXT,\"LONGITUDE\" TEXT,\"TRANSLATION\" TEXT);");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, LocationRecord e) {
        // Latitude and longitude are written as the strings the entity holds, with no numeric
        // conversion, and are read back as text.
        stmt.clearBindings();
        bind(stmt, 1, e.getLabel());
        bind(stmt, 2, e.getCategory());
        bind(stmt, 3, e.getLatitude());
        bind(stmt, 4, e.getLongitude());
        bind(stmt, 5, e.getTranslation());
    }

    @Override
    LocationRecord newEntity() {
        return new LocationRecord();
    }

    @Override
    public LocationRecord readEntity(Cursor c, int offset) {
        // Arguments follow column order: label, category, latitude, longitude and translation, at
        // offsets 0 through 4 from the row's start.
        return new LocationRecord(getString(c, offset), getString(c, offset + 1), getString(c, offset + 2),
                getString(c, offset + 3), getString(c, offset + 4));
    }

    /** Only the label can be set again; the location's own fields are fixed when it is built. */
    @Override
    public void readEntity(Cursor c, LocationRecord e, int offset) {
        e.setLabel(getString(c, offset));
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The label is the first column, so the key is read at the offset itself.
        return getString(cursor, offset);
    }

    @Override
    public String getKey(LocationRecord entity) {
        return entity != null ? entity.getLabel() : null;
    }
}
