/*
 * Sets up the per-user greenDAO database. The constructor registers one DAO class per table, which
 * fills the config map that each new DaoSession copies. createAllTables runs every DAO's CREATE
 * TABLE, and DatabaseHelper hooks table creation and upgrade into the opening of the database
 * file. A table added to the schema needs its DAO in createAllTables, in this constructor and in
 * DaoSession; otherwise sessions cannot find its config.
 */
package org.belrito.iris.datamodel.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * greenDAO master of the per-user database: knows every DAO, creates the schema and upgrades it.
 * Version 4 added the attachments' IMAGE_RATIO and the vCards' platform and Webex columns to the
 * version 3 schema.
 */
public class DaoMaster extends AbstractDaoMaster {

    /**
     * The same value is passed both to the master and to DatabaseHelper. Raising it makes the next
     * open of an older file run onUpgrade with the stored version and the new one.
     */
    public static final int SCHEMA_VERSION = 4;

    /** Creates every table; with ifNotExists, tables already there are left as they are. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        MessageDao.createTable(db, ifNotExists);
        MUCInfoDao.createTable(db, ifNotExists);
        ContactDao.createTable(db, ifNotExists);
        ContactNumberDao.createTable(db, ifNotExists);
        ContactDetailsDao.createTable(db, ifNotExists);
        ContactAddressDao.createTable(db, ifNotExists);
        GroupDao.createTable(db, ifNotExists);
        GroupMemberDao.createTable(db, ifNotExists);
        GroupMember2Dao.createTable(db, ifNotExists);
        FavoriteDao.createTable(db, ifNotExists);
        VCardDao.createTable(db, ifNotExists);
        CallLogDao.createTable(db, ifNotExists);
        AvatarDao.createTable(db, ifNotExists);
        LocationDao.createTable(db, ifNotExists);
        AttachmentDao.createTable(db, ifNotExists);
        AttachmentRecordDao.createTable(db, ifNotExists);
        LocationRecordDao.createTable(db, ifNotExists);
        UCaaSSubscriberDetailsDao.createTable(db, ifNotExists);
        SpstnAccessNumberDao.createTable(db, ifNotExists);
    }

    public DaoMaster(Database db) {
        // registerDaoClass builds a DaoConfig for each class into daoConfigMap, which newSession
        // then hands to DaoSession.
        super(db, SCHEMA_VERSION);
        registerDaoClass(MessageDao.class);
        registerDaoClass(MUCInfoDao.class);
        registerDaoClass(ContactDao.class);
        registerDaoClass(ContactNumberDao.class);
        registerDaoClass(ContactDetailsDao.class);
        registerDaoClass(ContactAddressDao.class);
        registerDaoClass(GroupDao.class);
        registerDaoClass(GroupMemberDao.class);
        registerDaoClass(GroupMember2Dao.class);
        registerDaoClass(FavoriteDao.class);
        registerDaoClass(rawDaoClass(VCardDao.class));
        registerDaoClass(CallLogDao.class);
        registerDaoClass(AvatarDao.class);
        registerDaoClass(LocationDao.class);
        registerDaoClass(AttachmentDao.class);
        registerDaoClass(AttachmentRecordDao.class);
        registerDaoClass(LocationRecordDao.class);
        registerDaoClass(rawDaoClass(UCaaSSubscriberDetailsDao.class));
        registerDaoClass(SpstnAccessNumberDao.class);
    }

    /** VCardDao and UCaaSSubscriberDetailsDao extend the raw AbstractDao. */
    @SuppressWarnings("unchecked")
    private static Class<? extends AbstractDao<?, ?>> rawDaoClass(Class<? extends AbstractDao> daoClass) {
        // The cast only changes the generic type so that registerDaoClass accepts the class; it is
        // unchecked and does nothing at run time.
        return (Class<? extends AbstractDao<?, ?>>) daoClass;
    }

    @Override
    public DaoSession newSession() {
        // The default session uses the Session identity scope, so loading the same key twice
        // within it returns the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /** Opens the named database file, creating or upgrading its schema as needed. */
    public static class DatabaseHelper extends DatabaseOpenHelper {

        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            // A fresh file has no tables, so plain CREATE TABLE is used here.
            createAllTables(db, false);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            // Existing tables are altered first. createAllTables with ifNotExists true then adds
            // any table the old file lacked and leaves the others as they are.
            AttachmentDao.upgradeTable(db, oldVersion);
            VCardDao.addColumns(db);
            createAllTables(db, true);
        }
    }
}
