/*
 * Maps GroupMember objects to and from GROUP_MEMBER rows, a plain two-column link between a
 * contact and a group. Each member this DAO loads gets the session attached.
 * GroupMember.getContact needs that session to look up the contact by PRIVATE_ID, and without it
 * the method returns null.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for GroupMember rows in GROUP_MEMBER (contact-storage contact id, group id). The rows have no
 * key of their own; a group's rows are deleted by GROUP_ID and written again.
 */
public class GroupMemberDao extends BaseDao<GroupMember, Void> {

    public static final String TABLENAME = "GROUP_MEMBER";

    public static class Properties {
        public final static Property ContactId = new Property(0, String.class, "contactId", false, "CONTACT_ID");
        public final static Property GroupId = new Property(1, String.class, "groupId", false, "GROUP_ID");
    }

    private final DaoSession daoSession;

    public GroupMemberDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // No primary key or unique constraint is declared, so the same contact and group pair can
        // be stored twice unless the caller clears the group's rows first.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"GROUP_MEMBER\" (" +
                "\"CONTACT_ID\" TEXT,\"GROUP_ID\" TEXT);");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, GroupMember e) {
        stmt.clearBindings();
        bind(stmt, 1, e.getContactId());
        bind(stmt, 2, e.getGroupId());
    }

    @Override
    protected void attachEntity(GroupMember entity) {
        super.attachEntity(entity);
        // The session is set after the base attach, so a member handed out by a load can later
        // resolve its contact on first call.
        entity.__setDaoSession(daoSession);
    }

    @Override
    GroupMember newEntity() {
        return new GroupMember();
    }

    @Override
    public void readEntity(Cursor c, GroupMember e, int offset) {
        e.setContactId(getString(c, offset));
        e.setGroupId(getString(c, offset + 1));
    }

    @Override
    public Void readKey(Cursor cursor, int offset) {
        return null;
    }

    @Override
    public Void getKey(GroupMember entity) {
        return null;
    }
}
