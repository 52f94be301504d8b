/*
 * Maps UCaaSSubscriberDetails entities to and from a nine-column SQLite table through greenDAO,
 * whose AbstractDao calls these hooks to create the table, bind entities into statements and
 * rebuild entities from cursor rows. The column order set by the Properties ordinals, the CREATE
 * TABLE text, the bind parameter numbers and the cursor offsets must all agree. The text primary
 * key CONTACT_ID sits last, at ordinal 8. Because the class extends the raw AbstractDao, the base
 * calls the Object-typed overrides at the end, which cast and delegate to the typed methods, and
 * each attached entity receives the DAO session.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.Property;

public class UCaaSSubscriberDetailsDao extends org.greenrobot.greendao.AbstractDao {

    /**
     * Must equal the quoted table name in createTable.
     */
    public static final String TABLENAME = "UCAA_SSUBSCRIBER_DETAILS";

    /**
     * Properties of entity UCaaSSubscriberDetails.<br/>
     * Can be used for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property gives the ordinal, Java type, property name, primary-key flag and column
         * name; the ordinal is the column's position, used for the cursor offsets.
         */
        public final static Property impId = new Property(0, String.class, "impid", false, "IMPID");
        public final static Property activationType = new Property(1, String.class, "activationtype", false, "ACTIVATIONTYPE");
        public final static Property status = new Property(2, String.class, "status", false, "STATUS");
        public final static Property conferenceId = new Property(3, String.class, "conferenceId", false, "CONFERENCE_ID");
        public final static Property Name = new Property(4, String.class, "name", false, "NAME");
        public final static Property ownerJid = new Property(5, String.class, "ownerJid", false, "OWNER_JID");
        public final static Property joinUrl = new Property(6, String.class, "joinUrl", false, "JOIN_URL");
        public final static Property mucroomJid = new Property(7, String.class, "mucroomJid", false, "MUCROOM_JID");
        /**
         * The only key column; unlike the others it is not nullable, so an entity without a
         * contact id cannot be stored.
         */
        public final static Property Id = new Property(8, String.class, "contactId", true, "CONTACT_ID");
    }

    /**
     * Kept so that attachEntity can hand it to each attached entity.
     */
    private DaoSession daoSession;

    public UCaaSSubscriberDetailsDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists true the statement starts CREATE TABLE IF NOT EXISTS, so an existing
        // table is left alone; with false, it fails if the table exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"UCAA_SSUBSCRIBER_DETAILS\" (" +
                "\"IMPID\" TEXT," + // 0: impId
                "\"ACTIVATIONTYPE\" TEXT," + // 1: activationType
                "\"STATUS\" TEXT," + // 2: status
                "\"CONFERENCE_ID\" TEXT," + // 3: conferenceId
                "\"NAME\" TEXT," + // 4: name
                "\"OWNER_JID\" TEXT," + // 5: ownerJid
                "\"JOIN_URL\" TEXT," + // 6: joinUrl
                "\"MUCROOM_JID\" TEXT," + // 7: mucroomJid
                "\"CONTACT_ID\" TEXT PRIMARY KEY NOT NULL );"); // 8: contactId
    }

    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, UCaaSSubscriberDetails entity) {
        // Clearing first makes every skipped null field bind as SQL NULL, instead of keeping a
        // value from the previous entity on a reused statement.
        stmt.clearBindings();

        String impId = entity.getImpId();
        if (impId != null) {
            // Parameters are 1-based, so column ordinal n binds at n + 1; impId at ordinal 0 goes
            // to parameter 1.
            stmt.bindString(1, impId);
        }

        String activationType = entity.getActivationType();
        if (activationType != null) {
            stmt.bindString(2, activationType);
        }

        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(3, status);
        }

        String conferenceId = entity.getConferenceId();
        if (conferenceId != null) {
            stmt.bindString(4, conferenceId);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }

        String ownerJid = entity.getOwnerJid();
        if (ownerJid != null) {
            stmt.bindString(6, ownerJid);
        }

        String joinUrl = entity.getJoinUrl();
        if (joinUrl != null) {
            stmt.bindString(7, joinUrl);
        }

        String mucroomJid = entity.getMucroomJid();
        if (mucroomJid != null) {
            stmt.bindString(8, mucroomJid);
        }
        // Bound with no null check, because the column is the NOT NULL primary key, so
        // getContactId must return a value here.
        stmt.bindString(9, entity.getContactId());
    }

    /**
     * Same binding as the DatabaseStatement version, for a raw Android statement; the two must
     * change together.
     */
    protected final void bindValues(SQLiteStatement stmt, UCaaSSubscriberDetails entity) {
        stmt.clearBindings();

        String impId = entity.getImpId();
        if (impId != null) {
            stmt.bindString(1, impId);
        }

        String activationType = entity.getActivationType();
        if (activationType != null) {
            stmt.bindString(2, activationType);
        }

        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(3, status);
        }

        String conferenceId = entity.getConferenceId();
        if (conferenceId != null) {
            stmt.bindString(4, conferenceId);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }

        String ownerJid = entity.getOwnerJid();
        if (ownerJid != null) {
            stmt.bindString(6, ownerJid);
        }

        String joinUrl = entity.getJoinUrl();
        if (joinUrl != null) {
            stmt.bindString(7, joinUrl);
        }

        String mucroomJid = entity.getMucroomJid();
        if (mucroomJid != null) {
            stmt.bindString(8, mucroomJid);
        }
        // Android's bindString throws IllegalArgumentException for a null value, so an entity
        // without a contact id fails here.
        stmt.bindString(9, entity.getContactId());
    }

    protected final void attachEntity(UCaaSSubscriberDetails entity) {
        // The base attach runs first; the entity then receives the session stored by the
        // constructor.
        super.attachEntity(entity);
        entity.setDaoSession(daoSession);
    }

    public String readKey(Cursor cursor, int offset) {
        // Offset 8 is CONTACT_ID, read without an isNull check since the column is NOT NULL.
        return cursor.getString(offset + 8);
    }

    public UCaaSSubscriberDetails readEntity(Cursor cursor, int offset) {
        // Arguments follow column order 0 to 8; the nullable columns map SQL NULL to Java null,
        // while contactId is read directly.
        UCaaSSubscriberDetails entity = new UCaaSSubscriberDetails(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // impId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // activationType
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // status
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // conferenceId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // name
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // ownerJid
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // joinUrl
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // mucroomJid
            cursor.getString(offset + 8) // contactId
        );
        return entity;
    }

    /**
     * Refills an existing entity in place with the same column mapping as readEntity; the untyped
     * readEntity override uses this.
     */
    public void readFields(Cursor cursor, UCaaSSubscriberDetails entity, int offset) {
        entity.setImpId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setActivationType(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setStatus(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setConferenceId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setOwnerJid(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setJoinUrl(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setMucroomJid(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setContactId(cursor.getString(offset + 8));
    }

    protected final String keyFromEntity(UCaaSSubscriberDetails entity, long rowId) {
        // The row id is ignored because the key is the text contact id, not SQLite's rowid.
        return entity.getContactId();
    }

    public String keyOf(UCaaSSubscriberDetails entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getContactId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Marks entities of this table as updatable for the base DAO.
        return true;
    }

    // Untyped overrides of the base DAO, delegating to the typed methods above.

    @Override
    public Object getKey(Object entity) {
        // Each override casts to UCaaSSubscriberDetails, so passing any other type throws
        // ClassCastException.
        return keyOf((UCaaSSubscriberDetails) entity);
    }

    @Override
    protected Object updateKeyAfterInsert(Object entity, long rowId) {
        // After an insert, the key is simply read again from the entity.
        return keyFromEntity((UCaaSSubscriberDetails) entity, rowId);
    }

    @Override
    public void readEntity(Cursor cursor, Object entity, int offset) {
        readFields(cursor, (UCaaSSubscriberDetails) entity, offset);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Object entity) {
        bindValues(stmt, (UCaaSSubscriberDetails) entity);
    }

    @Override
    protected void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, Object entity) {
        bindValues(stmt, (UCaaSSubscriberDetails) entity);
    }

    @Override
    protected void attachEntity(Object entity) {
        attachEntity((UCaaSSubscriberDetails) entity);
    }

    @Override
    protected boolean hasKey(Object entity) {
        // An entity counts as keyed when its contact id is non-null; a null entity comes out as
        // unkeyed through keyOf.
        return keyOf((UCaaSSubscriberDetails) entity) != null;
    }

}
