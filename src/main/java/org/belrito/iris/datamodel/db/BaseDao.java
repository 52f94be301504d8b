/*
 * Sits between greenDAO's AbstractDao and each table DAO of the package. Subclasses supply
 * newEntity, a DatabaseStatement bindValues, readEntity into an existing object, and getKey; the
 * base derives the other callbacks from them. Keys come from the entity, never from the SQLite row
 * id, and the static helpers carry Java null to SQL NULL and back.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * What the hand-written greenDAO DAOs of this package share: one bindValues for both statement
 * kinds, null-safe binding and reading, and the key checks of entities whose key they read back
 * with getKey.
 */
abstract class BaseDao<T, K> extends AbstractDao<T, K> {

    BaseDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Deletes all rows of a table, keeping the table. */
    static void clear(Database db, String table) {
        db.execSQL("DELETE FROM \"" + table + "\"");
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, T entity) {
        // Wrapping the raw statement lets subclasses write one bindValues against
        // DatabaseStatement; final keeps them from overriding this path separately.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public T readEntity(Cursor cursor, int offset) {
        T entity = newEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }

    abstract T newEntity();

    @Override
    protected K updateKeyAfterInsert(T entity, long rowId) {
        return getKey(entity);
    }

    @Override
    protected boolean hasKey(T entity) {
        return getKey(entity) != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    static void bind(DatabaseStatement stmt, int index, String value) {
        // A null value binds nothing, so the slot keeps whatever it held before; every bindValues
        // here calls clearBindings first, so such a slot is NULL rather than a previous entity's
        // value.
        if (value != null) {
            stmt.bindString(index, value);
        }
    }

    static void bind(DatabaseStatement stmt, int index, Long value) {
        if (value != null) {
            stmt.bindLong(index, value);
        }
    }

    static void bind(DatabaseStatement stmt, int index, Integer value) {
        if (value != null) {
            stmt.bindLong(index, value);
        }
    }

    static void bind(DatabaseStatement stmt, int index, boolean value) {
        stmt.bindLong(index, value ? 1 : 0);
    }

    static String getString(Cursor cursor, int index) {
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    static Long getLong(Cursor cursor, int index) {
        // Checking isNull first keeps an SQL NULL as null; getLong or getInt alone would return 0
        // for it.
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }

    static Integer getInt(Cursor cursor, int index) {
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }
}
