/*
 * Maps Group objects to "GROUP" rows and back for greenDAO, with Property ordinal n bound at
 * position n + 1 and read at cursor offset + n. Unlike the plain DAOs, it keeps the session and
 * gives it to each group it attaches. That session is what lets Group.getMembers query
 * GROUP_MEMBER on first use.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for Group rows in "GROUP" (quoted, GROUP being an SQL word), keyed by the group id. The
 * columns stay in the order id, name, sort order, which the groups-of-a-contact query reads by
 * position.
 */
public class GroupDao extends BaseDao<Group, String> {

    public static final String TABLENAME = "GROUP";

    public static class Properties {
        public final static Property GroupId = new Property(0, String.class, "id", true, "GROUP_ID");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property SortOrder = new Property(2, int.class, "order", false, "SORT_ORDER");
    }

    /**
     * Kept for attachEntity, which hands it to each attached group.
     */
    private final DaoSession daoSession;

    public GroupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    public static void createTable(Database db, boolean ifNotExists) {
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"GROUP\" (" +
                "\"GROUP_ID\" TEXT PRIMARY KEY,\"NAME\" TEXT,\"SORT_ORDER\" INTEGER NOT NULL);");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, Group e) {
        stmt.clearBindings();
        bind(stmt, 1, e.getId());
        bind(stmt, 2, e.getName());
        bind(stmt, 3, e.getOrder());
    }

    @Override
    protected void attachEntity(Group entity) {
        // The base attach runs first, and then the group gets the session. A group that was never
        // attached, such as one built by hand, has no session, so getMembers returns null until
        // setMembers is called.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    Group newEntity() {
        return new Group();
    }

    @Override
    public void readEntity(Cursor c, Group e, int offset) {
        e.setId(getString(c, offset));
        e.setName(getString(c, offset + 1));
        e.setOrder(c.getInt(offset + 2));
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return getString(cursor, offset);
    }

    @Override
    public String getKey(Group entity) {
        // A null group yields a null key.
        return entity != null ? entity.getId() : null;
    }
}
