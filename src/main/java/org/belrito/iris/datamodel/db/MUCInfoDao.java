/*
 * Maps MUCInfo events to rows of the MUCInfo table by reading and writing the entity's
 * package-private fields directly. The key PN_ID sits at ordinal 8, not first, so readKey reads it
 * at offset + 8 while getKey takes pnId from the entity. The nineteen columns appear in the same
 * order in Properties, the table definition, bindValues and readEntity. Changing one of them
 * without the others would shift every later value into the wrong field.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for MUCInfo rows in the "MUCInfo" table, keyed by the push id PN_ID.
 */
public class MUCInfoDao extends BaseDao<MUCInfo, String> {

    public static final String TABLENAME = "MUCInfo";

    public static class Properties {
        public final static Property RoomJid = new Property(0, String.class, "roomJid", false, "ROOM_JID");
        public final static Property MucInfoType = new Property(1, Integer.class, "mucInfoType", false, "MUC_INFO_TYPE");
        public final static Property ParticipantNick = new Property(2, String.class, "participantNick", false, "PARTICIPANT_NICK");
        public final static Property FirstName = new Property(3, String.class, "firstName", false, "FIRST_NAME");
        public final static Property LastName = new Property(4, String.class, "lastName", false, "LAST_NAME");
        public final static Property Role = new Property(5, String.class, "role", false, "ROLE");
        public final static Property PhoneId = new Property(6, String.class, "phoneId", false, "PHONE_ID");
        public final static Property Action = new Property(7, String.class, "action", false, "ACTION");
        /**
         * PN_ID is the primary key, so two events with the same push id cannot exist as separate
         * rows.
         */
        public final static Property PnId = new Property(8, String.class, "pnId", true, "PN_ID");
        public final static Property GuestJID = new Property(9, String.class, "guestJID", false, "GUEST_JID");
        /**
         * TIMEOUT and CREATED_TS are held as Long and can therefore be null; MUCInfo.getTimeStamp
         * turns a null CREATED_TS into 0.
         */
        public final static Property Timeout = new Property(10, Long.class, "timeout", false, "TIMEOUT");
        public final static Property IqId = new Property(11, String.class, "iqId", false, "IQ_ID");
        public final static Property InviterJid = new Property(12, String.class, "inviterJid", false, "INVITER_JID");
        public final static Property Participants = new Property(13, String.class, "participants", false, "PARTICIPANTS");
        public final static Property CreatedTs = new Property(14, Long.class, "createdTs", false, "CREATED_TS");
        public final static Property Status = new Property(15, String.class, "status", false, "STATUS");
        public final static Property ErrorCode = new Property(16, String.class, "errorCode", false, "ERROR_CODE");
        public final static Property ErrorType = new Property(17, String.class, "errorType", false, "ERROR_TYPE");
        public final static Property MucKey = new Property(18, String.class, "mucKey", false, "MUC_KEY");
    }

    public MUCInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // Only PN_ID carries a constraint; the other eighteen columns accept NULL.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"MUCInfo\" (" +
                "\"ROOM_JID\" TEXT,\"MUC_INFO_TYPE\" INTEGER,\"PARTICIPANT_NICK\" TEXT,\"FIRST_NAME\" TEXT," +
                "\"LAST_NAME\" TEXT,\"ROLE\" TEXT,\"PHONE_ID\" TEXT,\"ACTION\" TEXT,\"PN_ID\" TEXT PRIMARY KEY," +
                "\"GUEST_JID\" TEXT,\"TIMEOUT\" INTEGER,\"IQ_ID\" TEXT,\"INVITER_JID\" TEXT,\"PARTICIPANTS\" TEXT," +
                "\"CREATED_TS\" INTEGER,\"STATUS\" TEXT,\"ERROR_CODE\" TEXT,\"ERROR_TYPE\" TEXT,\"MUC_KEY\" TEXT);");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, MUCInfo e) {
        // Bindings are cleared first so that a reused statement carries no value from the previous
        // entity into this one.
        stmt.clearBindings();
        // Position n + 1 holds ordinal n: for example, pnId at ordinal 8 goes to position 9 and
        // mucKey at ordinal 18 to position 19.
        bind(stmt, 1, e.roomJid);
        bind(stmt, 2, e.mucInfoType);
        bind(stmt, 3, e.participantNick);
        bind(stmt, 4, e.firstName);
        bind(stmt, 5, e.lastName);
        bind(stmt, 6, e.role);
        bind(stmt, 7, e.phoneId);
        bind(stmt, 8, e.action);
        bind(stmt, 9, e.pnId);
        bind(stmt, 10, e.guestJID);
        bind(stmt, 11, e.timeout);
        bind(stmt, 12, e.iqId);
        bind(stmt, 13, e.inviterJid);
        bind(stmt, 14, e.participants);
        bind(stmt, 15, e.createdTs);
        bind(stmt, 16, e.status);
        bind(stmt, 17, e.errorCode);
        bind(stmt, 18, e.errorType);
        bind(stmt, 19, e.mucKey);
    }

    @Override
    MUCInfo newEntity() {
        return new MUCInfo();
    }

    @Override
    public void readEntity(Cursor c, MUCInfo e, int offset) {
        // offset is where this entity's columns start in the cursor row, and it can be above 0
        // when the row also holds other columns; each field is read at offset plus its ordinal.
        e.roomJid = getString(c, offset);
        e.mucInfoType = getInt(c, offset + 1);
        e.participantNick = getString(c, offset + 2);
        e.firstName = getString(c, offset + 3);
        e.lastName = getString(c, offset + 4);
        e.role = getString(c, offset + 5);
        e.phoneId = getString(c, offset + 6);
        e.action = getString(c, offset + 7);
        e.pnId = getString(c, offset + 8);
        e.guestJID = getString(c, offset + 9);
        e.timeout = getLong(c, offset + 10);
        e.iqId = getString(c, offset + 11);
        e.inviterJid = getString(c, offset + 12);
        e.participants = getString(c, offset + 13);
        e.createdTs = getLong(c, offset + 14);
        e.status = getString(c, offset + 15);
        e.errorCode = getString(c, offset + 16);
        e.errorType = getString(c, offset + 17);
        e.mucKey = getString(c, offset + 18);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is not the row's first column: with offset 0 it is read from column 8, matching
        // Properties.PnId.
        return getString(cursor, offset + 8);
    }

    @Override
    public String getKey(MUCInfo entity) {
        return entity != null ? entity.pnId : null;
    }
}
