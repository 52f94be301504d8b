/*
 * Maps GroupMember2 objects to and from GROUP_MSG_MEMBER rows for greenDAO. createTable builds the
 * table, bindValues writes an entity's three fields into an insert or update statement, and
 * readEntity and readKey read them back from a cursor. The Properties ordinals, the bind positions
 * and the cursor offsets all follow one column order, so a new column has to go in at the same
 * place in each of them and in the table definition.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for GroupMember2 rows in GROUP_MSG_MEMBER, keyed by ID; message search reaches a window
 * through CONV_ID and MEMBER_ID.
 */
public class GroupMember2Dao extends BaseDao<GroupMember2, String> {

    public static final String TABLENAME = "GROUP_MSG_MEMBER";

    public static class Properties {
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property WindowId = new Property(1, String.class, "windowId", false, "CONV_ID");
        public final static Property UserId = new Property(2, String.class, "userId", false, "MEMBER_ID");
    }

    public GroupMember2Dao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"GROUP_MSG_MEMBER\" (" +
                "\"ID\" TEXT PRIMARY KEY,\"CONV_ID\" TEXT,\"MEMBER_ID\" TEXT);");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, GroupMember2 e) {
        stmt.clearBindings();
        // Statement positions count from 1 while Property ordinals count from 0, so ordinal n is
        // bound at position n + 1: id goes to 1 and userId to 3.
        bind(stmt, 1, e.getId());
        bind(stmt, 2, e.getWindowId());
        bind(stmt, 3, e.getUserId());
    }

    @Override
    GroupMember2 newEntity() {
        return new GroupMember2();
    }

    @Override
    public void readEntity(Cursor c, GroupMember2 e, int offset) {
        e.setId(getString(c, offset));
        e.setWindowId(getString(c, offset + 1));
        e.setUserId(getString(c, offset + 2));
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the first column, so it is read at the row's offset itself rather than at a
        // later position.
        return getString(cursor, offset);
    }

    @Override
    public String getKey(GroupMember2 entity) {
        return entity != null ? entity.getId() : null;
    }
}
