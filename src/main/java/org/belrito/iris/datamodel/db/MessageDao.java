/*
 * Maps MessageBean objects to MESSAGE rows and attaches the session to each bean it loads.
 * MessageBean.getAttachments and getMemberList need that session to fetch attachments by message
 * id and window members by window id, and without it they return only what was set by hand. The
 * sixteen columns follow one order in Properties, the table definition, bindValues and readEntity.
 * Lang and the guest names are MessageBean's own fields, and the rest come from its Message base.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for MessageBean rows in MESSAGE, keyed by the message id. MSG_STATUS is 2 read or
 * delivered, 4 unread, 8 failed and 16 sending.
 */
public class MessageDao extends BaseDao<MessageBean, String> {

    public static final String TABLENAME = "MESSAGE";

    public static class Properties {
        public final static Property MsgId = new Property(0, String.class, "msgId", true, "MSG_ID");
        public final static Property WindowId = new Property(1, String.class, "windowId", false, "WINDOW_ID");
        /**
         * CREATED_TS, MSG_STATUS and IS_SENDER use primitive types and NOT NULL columns, so every
         * stored message has a time, a status and a sender flag.
         */
        public final static Property CreatedTs = new Property(2, long.class, "createdTs", false, "CREATED_TS");
        public final static Property Body = new Property(3, String.class, "body", false, "BODY");
        /**
         * TO and FROM are SQL keywords; they work as column names only because every identifier is
         * quoted in the table definition.
         */
        public final static Property To = new Property(4, String.class, "to", false, "TO");
        public final static Property From = new Property(5, String.class, "from", false, "FROM");
        public final static Property Participant = new Property(6, String.class, "participant", false, "PARTICIPANT");
        public final static Property MsgStatus = new Property(7, int.class, "msgStatus", false, "MSG_STATUS");
        public final static Property Type = new Property(8, String.class, "type", false, "TYPE");
        public final static Property CustomType = new Property(9, String.class, "customType", false, "CUSTOM_TYPE");
        public final static Property ContactId = new Property(10, String.class, "contactId", false, "CONTACT_ID");
        public final static Property Domain = new Property(11, String.class, "domain", false, "DOMAIN");
        public final static Property IsSender = new Property(12, boolean.class, "isSender", false, "IS_SENDER");
        public final static Property Lang = new Property(13, String.class, "lang", false, "LANG");
        public final static Property GuestFirst = new Property(14, String.class, "guestFirst", false, "GUEST_FIRST");
        public final static Property GuestLast = new Property(15, String.class, "guestLast", false, "GUEST_LAST");
    }

    private final DaoSession daoSession;

    public MessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // MSG_ID is PRIMARY KEY NOT NULL, so a message without an id cannot be stored and no two
        // rows can share an id.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"MESSAGE\" (" +
                "\"MSG_ID\" TEXT PRIMARY KEY NOT NULL,\"WINDOW_ID\" TEXT,\"CREATED_TS\" INTEGER NOT NULL," +
                "\"BODY\" TEXT,\"TO\" TEXT,\"FROM\" TEXT,\"PARTICIPANT\" TEXT,\"MSG_STATUS\" INTEGER NOT NULL," +
                "\"TYPE\" TEXT,\"CUSTOM_TYPE\" TEXT,\"CONTACT_ID\" TEXT,\"DOMAIN\" TEXT,\"IS_SENDER\" INTEGER NOT NULL," +
                "\"LANG\" TEXT,\"GUEST_FIRST\" TEXT,\"GUEST_LAST\" TEXT);");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, MessageBean e) {
        stmt.clearBindings();
        bind(stmt, 1, e.getMsgId());
        bind(stmt, 2, e.getWindowId());
        bind(stmt, 3, e.getCreatedTs());
        bind(stmt, 4, e.getBody());
        bind(stmt, 5, e.getTo());
        bind(stmt, 6, e.getFrom());
        bind(stmt, 7, e.getParticipant());
        bind(stmt, 8, e.getMsgStatus());
        bind(stmt, 9, e.getType());
        bind(stmt, 10, e.getCustomType());
        bind(stmt, 11, e.getContactId());
        bind(stmt, 12, e.getDomain());
        bind(stmt, 13, e.isSender());
        bind(stmt, 14, e.getLang());
        bind(stmt, 15, e.getGuestFirst());
        bind(stmt, 16, e.getGuestLast());
    }

    @Override
    protected void attachEntity(MessageBean entity) {
        super.attachEntity(entity);
        // The session is set after the base attach so the lazy lists work on loaded beans. A bean
        // built by the MessageBean(Message) constructor has no session until a DAO attaches it.
        entity.__setDaoSession(daoSession);
    }

    @Override
    MessageBean newEntity() {
        return new MessageBean();
    }

    @Override
    public void readEntity(Cursor c, MessageBean e, int offset) {
        e.setMsgId(getString(c, offset));
        e.setWindowId(getString(c, offset + 1));
        // The NOT NULL columns are read straight from the cursor as primitives, while the nullable
        // text columns go through getString.
        e.setCreatedTs(c.getLong(offset + 2));
        e.setBody(getString(c, offset + 3));
        e.setTo(getString(c, offset + 4));
        e.setFrom(getString(c, offset + 5));
        e.setParticipant(getString(c, offset + 6));
        e.setMsgStatus(c.getInt(offset + 7));
        e.setType(getString(c, offset + 8));
        e.setCustomType(getString(c, offset + 9));
        e.setContactId(getString(c, offset + 10));
        e.setDomain(getString(c, offset + 11));
        // IS_SENDER is stored as an INTEGER, and any non-zero value reads back as true.
        e.setIsSender(c.getInt(offset + 12) != 0);
        e.setLang(getString(c, offset + 13));
        e.setGuestFirst(getString(c, offset + 14));
        e.setGuestLast(getString(c, offset + 15));
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The message id is the first column, so the key is read at the offset itself.
        return getString(cursor, offset);
    }

    @Override
    public String getKey(MessageBean entity) {
        return entity != null ? entity.getMsgId() : null;
    }
}
