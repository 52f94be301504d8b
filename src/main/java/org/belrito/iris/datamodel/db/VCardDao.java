/*
 * Maps VCardBean entities to and from a ten-column SQLite table through greenDAO. It supplies the
 * hooks AbstractDao calls to fill statements and rebuild entities from cursor rows, plus static
 * helpers to create, empty and extend the table. Column ordinals in Properties, the CREATE TABLE
 * order, the bind parameter numbers and the cursor offsets must agree, and the text primary key
 * CONTACT_ID sits in the middle, at ordinal 6. addColumns can append the last three columns to an
 * existing table. Object-typed overrides at the end cast and delegate to the typed methods, and no
 * DAO session is kept or handed to entities.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.belrito.android.util.AppLog;
import com.belrito.android.umslibrary.model.VCardBean;

import org.greenrobot.greendao.Property;

public class VCardDao extends org.greenrobot.greendao.AbstractDao {

    /**
     * Used by dropTable and addColumns; must match the quoted name in createTable.
     */
    public static final String TABLENAME = "VCARD";

    /**
     * Properties of entity VCardBean.<br/>
     * Can be used for referencing column names.
     */
    public static class Properties {
        public final static Property sipUri = new Property(0, String.class, "sipURI", false, "SIP_URI");
        public final static Property confCall = new Property(1, String.class, "confCall", false, "CONF_CALL");
        public final static Property avatar = new Property(2, String.class, "avatar", false, "AVATAR");
        public final static Property mimeType = new Property(3, String.class, "mimeType", false, "MIME_TYPE");
        public final static Property chat = new Property(4, String.class, "chat", false, "CHAT");
        /**
         * The only numeric column: a Long stored as INTEGER and bound with bindLong.
         */
        public final static Property ts = new Property(5, Long.class, "ts", false, "TS");
        /**
         * The primary key is placed at ordinal 6 rather than last, so readKey and the binders must
         * use offset 6 and parameter 7.
         */
        public final static Property ContactId = new Property(6, String.class, "contactId", true, "CONTACT_ID");
        public final static Property platformSelection = new Property(7, String.class, "platformSelection", false, "PLATFORM_SELECTION");
        public final static Property webexMeetingsUrl = new Property(8, String.class, "webexMeetingsUrl", false, "WEBEX_MEETINGS_URL");
        public final static Property webexMeetingsSipUrl = new Property(9, String.class, "webexMeetingsSipUrl", false, "WEBEX_MEETINGS_SIP_URL");
    }


    /**
     * The session goes only to the base DAO; this class keeps no reference to it.
     */
    public VCardDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, which leaves an
        // existing table untouched instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"VCARD\" (" +
                "\"SIP_URI\" TEXT," + // 0: sipURI
                "\"CONF_CALL\" TEXT," + // 1: confCall
                "\"AVATAR\" TEXT," + // 2: avatar
                "\"MIME_TYPE\" TEXT," + // 3: mimeType
                "\"CHAT\" TEXT," + // 4: chat
                "\"TS\" INTEGER," + // 5: ts
                "\"CONTACT_ID\" TEXT PRIMARY KEY NOT NULL," + // 6: contactId
                "\"PLATFORM_SELECTION\" TEXT," + // 7: platformSelection
                "\"WEBEX_MEETINGS_URL\" TEXT," + // 8: webEx meetings url
                "\"WEBEX_MEETINGS_SIP_URL\" TEXT );"); // 9: webEx meetings sip url
    }

    /** Deletes all rows of the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db) {
        // The table and its schema remain. Any error is logged with its stack and swallowed, so
        // callers cannot tell whether rows were removed.
        try {
            String sql= "DELETE FROM " + TABLENAME;
            db.execSQL(sql);
        } catch (Exception e) {
            AppLog.logException("VCardDao", e.getMessage() ,  e);
        }
    }

    /** Add new columns to the underlying database table. */
    public static void addColumns(org.greenrobot.greendao.database.Database db) {
        try {
            // SQLite's ADD COLUMN appends at the end, so running these in this order gives an
            // existing table the same column order 7, 8, 9 as createTable.
            String  sql= "ALTER TABLE \"" + TABLENAME + "\" ADD COLUMN \"" + "PLATFORM_SELECTION\" TEXT";
            db.execSQL(sql);

            sql= "ALTER TABLE \"" + TABLENAME + "\" ADD COLUMN \"" + "WEBEX_MEETINGS_URL\" TEXT";
            db.execSQL(sql);

            sql= "ALTER TABLE \"" + TABLENAME + "\" ADD COLUMN \"" + "WEBEX_MEETINGS_SIP_URL\" TEXT";
            db.execSQL(sql);

        } catch (Exception e) {
            // If any statement throws, for example because the column already exists, the later
            // ones are skipped and the error is only logged at debug level.
            AppLog.logDebug("ContactAddressDao", e.getMessage());
        }
    }

    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, VCardBean entity) {
        // Clearing first leaves every skipped null field bound as SQL NULL, rather than a value
        // from an earlier use of the statement.
        stmt.clearBindings();

        String sipURI = entity.getSipURI();
        if (sipURI != null) {
            stmt.bindString(1, sipURI);
        }

        String confCall = entity.getConfCall();
        if (confCall != null) {
            stmt.bindString(2, confCall);
        }

        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(3, avatar);
        }

        String mimeType = entity.getMimeType();
        if (mimeType != null) {
            stmt.bindString(4, mimeType);
        }

        String chat = entity.getChat();
        if (chat != null) {
            stmt.bindString(5, chat);
        }

        Long ts = entity.getTs();
        if (ts != null) {
            // ts at ordinal 5 binds at parameter 6; every parameter number is the column ordinal
            // plus one.
            stmt.bindLong(6, ts);
        }

        // Bound without a null check because CONTACT_ID is the NOT NULL primary key, so the entity
        // must carry a contact id.
        stmt.bindString(7, entity.getContactId());

        String platformSelection = entity.getPlatformSelection();
        if (platformSelection != null) {
            stmt.bindString(8, platformSelection);
        }

        String webexMeetingsUrl = entity.getWebexMeetingsUrl();
        if (webexMeetingsUrl != null) {
            stmt.bindString(9, webexMeetingsUrl);
        }

        String webexMeetingsSipUrl = entity.getWebexMeetingsSipUrl();
        if (webexMeetingsSipUrl != null) {
            stmt.bindString(10, webexMeetingsSipUrl);
        }
    }

    /**
     * Same mapping for a raw Android statement; it must stay in step with the DatabaseStatement
     * version above.
     */
    protected final void bindValues(SQLiteStatement stmt, VCardBean entity) {
        stmt.clearBindings();

        String sipURI = entity.getSipURI();
        if (sipURI != null) {
            stmt.bindString(1, sipURI);
        }

        String confCall = entity.getConfCall();
        if (confCall != null) {
            stmt.bindString(2, confCall);
        }

        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(3, avatar);
        }

        String mimeType = entity.getMimeType();
        if (mimeType != null) {
            stmt.bindString(4, mimeType);
        }

        String chat = entity.getChat();
        if (chat != null) {
            stmt.bindString(5, chat);
        }

        Long ts = entity.getTs();
        if (ts != null) {
            stmt.bindLong(6, ts);
        }
        // Android's bindString throws IllegalArgumentException on null, so a missing contact id
        // fails the whole bind.
        stmt.bindString(7, entity.getContactId());

        String platformSelection = entity.getPlatformSelection();
        if (platformSelection != null) {
            stmt.bindString(8, platformSelection);
        }

        String webexMeetingsUrl = entity.getWebexMeetingsUrl();
        if (webexMeetingsUrl != null) {
            stmt.bindString(9, webexMeetingsUrl);
        }

        String webexMeetingsSipUrl = entity.getWebexMeetingsSipUrl();
        if (webexMeetingsSipUrl != null) {
            stmt.bindString(10, webexMeetingsSipUrl);
        }
    }

    public String readKey(Cursor cursor, int offset) {
        // the primary key (contactId) is column 6
        return cursor.getString(offset + 6);
    }

    public VCardBean readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow column order, so contactId is the seventh argument and ts
        // is read as a Long or null.
        VCardBean entity = new VCardBean(
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // sipURI
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // confCall
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // avatar
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // mimeType
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // chat
                cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // ts
                cursor.getString(offset + 6), // contactId
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // platformSelection
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // webexmeetingsurl
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9) // webexmeetingssipurl
        );
        return entity;
    }

    /**
     * Refills an existing entity with the same mapping as readEntity; the untyped readEntity
     * override calls this.
     */
    public void readFields(Cursor cursor, VCardBean entity, int offset) {
        entity.setSipURI(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setConfCall(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAvatar(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMimeType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setChat(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        // The isNull check keeps an unset timestamp as null rather than turning it into a number.
        entity.setTs(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        // Read with no isNull check, because the key column is NOT NULL.
        entity.setContactId(cursor.getString(offset + 6));
        entity.setPlatformSelection(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setWebexMeetingsUrl(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setWebexMeetingsSipUrl(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
    }

    protected final String keyFromEntity(VCardBean entity, long rowId) {
        // rowId is ignored, because the key is the text contact id, not SQLite's rowid.
        return entity.getContactId();
    }


    public String keyOf(VCardBean entity) {
        // A null entity gives a null key rather than an exception.
        if (entity != null) {
            return entity.getContactId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Marks rows of this table as updatable for the base DAO.
        return true;
    }

    // Untyped overrides of the base DAO, delegating to the typed methods above.

    @Override
    public Object getKey(Object entity) {
        // These casts throw ClassCastException if the base DAO is handed anything other than a
        // VCardBean.
        return keyOf((VCardBean) entity);
    }

    @Override
    protected Object updateKeyAfterInsert(Object entity, long rowId) {
        return keyFromEntity((VCardBean) entity, rowId);
    }

    @Override
    public void readEntity(Cursor cursor, Object entity, int offset) {
        // The untyped readEntity refills an existing object, while the typed one above builds a
        // new one.
        readFields(cursor, (VCardBean) entity, offset);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Object entity) {
        bindValues(stmt, (VCardBean) entity);
    }

    @Override
    protected void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, Object entity) {
        bindValues(stmt, (VCardBean) entity);
    }

    @Override
    protected boolean hasKey(Object entity) {
        // A VCardBean counts as keyed once its contact id is non-null.
        return keyOf((VCardBean) entity) != null;
    }

}
