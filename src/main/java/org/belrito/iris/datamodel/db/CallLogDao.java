/*
 * Persists CallLog entities in CALL_LOG through greenDAO, writing and reading the entity's
 * package-private fields directly in one fixed column order. bindValues and readEntity must list
 * the 21 columns in the same order as Properties and createTable, with bind slots one higher than
 * the zero-based cursor offsets. The nullable columns go through the BaseDao helpers; TIME and
 * MISSED are NOT NULL and move as a plain long and boolean.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for CallLog rows in CALL_LOG, keyed by the call log id. The table holds the last call
 * history fetched from the call server: it is cleared and filled again on each fetch.
 */
public class CallLogDao extends BaseDao<CallLog, String> {

    public static final String TABLENAME = "CALL_LOG";

    public static class Properties {
        /**
         * Property ordinals equal cursor offsets from the row start, so Properties.Time (11) is
         * read at offset + 11 and bound at slot 12.
         */
        public final static Property CallLogId = new Property(0, String.class, "callLogId", true, "CALL_LOG_ID");
        public final static Property CountryCode = new Property(1, String.class, "countryCode", false, "COUNTRY_CODE");
        public final static Property PhoneNumber = new Property(2, String.class, "phoneNumber", false, "PHONE_NUMBER");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        public final static Property CallType = new Property(4, Integer.class, "callType", false, "CALL_TYPE");
        public final static Property CallSubtype = new Property(5, String.class, "callSubtype", false, "CALL_SUBTYPE");
        public final static Property DialedNumber = new Property(6, String.class, "dialedNumber", false, "DIALED_NUMBER");
        public final static Property CalledNumber = new Property(7, String.class, "calledNumber", false, "CALLED_NUMBER");
        public final static Property UserId = new Property(8, String.class, "userId", false, "USER_ID");
        public final static Property ImpId = new Property(9, String.class, "impId", false, "IMP_ID");
        public final static Property ConferenceId = new Property(10, String.class, "conferenceId", false, "CONFERENCE_ID");
        public final static Property Time = new Property(11, long.class, "time", false, "TIME");
        public final static Property StartTime = new Property(12, String.class, "startTime", false, "START_TIME");
        public final static Property AnswerTime = new Property(13, String.class, "answerTime", false, "ANSWER_TIME");
        public final static Property ReleaseTime = new Property(14, String.class, "releaseTime", false, "RELEASE_TIME");
        public final static Property ServiceName = new Property(15, String.class, "serviceName", false, "SERVICE_NAME");
        public final static Property RedirectReason = new Property(16, String.class, "redirectReason", false, "REDIRECT_REASON");
        public final static Property Extension = new Property(17, String.class, "extension", false, "EXTENSION");
        public final static Property CallId = new Property(18, String.class, "callId", false, "CALL_ID");
        public final static Property Direction = new Property(19, String.class, "direction", false, "DIRECTION");
        /**
         * MISSED is stored as INTEGER 1 or 0, since SQLite has no boolean column type.
         */
        public final static Property Missed = new Property(20, boolean.class, "missed", false, "MISSED");
    }

    public CallLogDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // TIME and MISSED are the only NOT NULL columns, matching the primitive long and boolean
        // fields, which cannot hold null.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"CALL_LOG\" (" +
                "\"CALL_LOG_ID\" TEXT PRIMARY KEY,\"COUNTRY_CODE\" TEXT,\"PHONE_NUMBER\" TEXT,\"NAME\" TEXT," +
                "\"CALL_TYPE\" INTEGER,\"CALL_SUBTYPE\" TEXT,\"DIALED_NUMBER\" TEXT,\"CALLED_NUMBER\" TEXT," +
                "\"USER_ID\" TEXT,\"IMP_ID\" TEXT,\"CONFERENCE_ID\" TEXT,\"TIME\" INTEGER NOT NULL,\"START_TIME\" TEXT," +
                "\"ANSWER_TIME\" TEXT,\"RELEASE_TIME\" TEXT,\"SERVICE_NAME\" TEXT,\"REDIRECT_REASON\" TEXT," +
                "\"EXTENSION\" TEXT,\"CALL_ID\" TEXT,\"DIRECTION\" TEXT,\"MISSED\" INTEGER NOT NULL);");
    }

    /** Deletes every call log row, keeping the table (as VCardDao.dropTable does). */
    public static void dropTable(Database db) {
        // Runs DELETE FROM on CALL_LOG, so a fresh fetch can be written into an empty table
        // without a schema change.
        clear(db, TABLENAME);
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, CallLog e) {
        stmt.clearBindings();
        bind(stmt, 1, e.callLogId);
        bind(stmt, 2, e.countryCode);
        bind(stmt, 3, e.phoneNumber);
        bind(stmt, 4, e.name);
        // callType is an Integer, so a null type leaves CALL_TYPE as NULL, and readEntity brings
        // it back as null through getInt.
        bind(stmt, 5, e.callType);
        bind(stmt, 6, e.callSubtype);
        bind(stmt, 7, e.dialedNumber);
        bind(stmt, 8, e.calledNumber);
        bind(stmt, 9, e.userId);
        bind(stmt, 10, e.impId);
        bind(stmt, 11, e.conferenceId);
        // The primitive time boxes into the Long overload of bind and so is always bound; a time
        // of 0 is stored as 0, not NULL.
        bind(stmt, 12, e.time);
        bind(stmt, 13, e.startTime);
        bind(stmt, 14, e.answerTime);
        bind(stmt, 15, e.releaseTime);
        bind(stmt, 16, e.serviceName);
        bind(stmt, 17, e.redirectReason);
        bind(stmt, 18, e.extension);
        bind(stmt, 19, e.callId);
        bind(stmt, 20, e.direction);
        // The boolean overload writes 1 for a missed call and 0 otherwise, never NULL.
        bind(stmt, 21, e.missed);
    }

    @Override
    CallLog newEntity() {
        return new CallLog();
    }

    @Override
    public void readEntity(Cursor c, CallLog e, int offset) {
        // The key column at offset is read into callLogId like any other field; readKey reads the
        // same column.
        e.callLogId = getString(c, offset);
        e.countryCode = getString(c, offset + 1);
        e.phoneNumber = getString(c, offset + 2);
        e.name = getString(c, offset + 3);
        e.callType = getInt(c, offset + 4);
        e.callSubtype = getString(c, offset + 5);
        e.dialedNumber = getString(c, offset + 6);
        e.calledNumber = getString(c, offset + 7);
        e.userId = getString(c, offset + 8);
        e.impId = getString(c, offset + 9);
        e.conferenceId = getString(c, offset + 10);
        // Read directly, with no isNull check, because the column is NOT NULL and the field is a
        // primitive long.
        e.time = c.getLong(offset + 11);
        e.startTime = getString(c, offset + 12);
        e.answerTime = getString(c, offset + 13);
        e.releaseTime = getString(c, offset + 14);
        e.serviceName = getString(c, offset + 15);
        e.redirectReason = getString(c, offset + 16);
        e.extension = getString(c, offset + 17);
        e.callId = getString(c, offset + 18);
        e.direction = getString(c, offset + 19);
        // Any nonzero value reads as missed, so 1 gives true and 0 gives false.
        e.missed = c.getInt(offset + 20) != 0;
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return getString(cursor, offset);
    }

    @Override
    public String getKey(CallLog entity) {
        // A null call log id gives a null key, which BaseDao.hasKey treats as no key.
        return entity != null ? entity.callLogId : null;
    }
}
