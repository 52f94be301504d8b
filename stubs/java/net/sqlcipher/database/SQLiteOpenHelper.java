package net.sqlcipher.database;

import android.content.Context;

/**
 * Stand-in for SQLCipher's SQLiteOpenHelper. It does no encryption: the password is ignored and
 * the file is created, upgraded and opened by an android.database.sqlite.SQLiteOpenHelper, whose
 * callbacks are handed on to this helper's.
 */
public abstract class SQLiteOpenHelper {

    private final android.database.sqlite.SQLiteOpenHelper helper;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // The factory is dropped (null goes to Android's helper), unlike SQLCipher, which opens
        // with it; each callback also gets a fresh wrapper, not the object getWritableDatabase
        // later returns.
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
            }

            @Override
            public void onOpen(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onOpen(new SQLiteDatabase(db));
            }
        };
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabase db) {
    }

    public SQLiteDatabase getWritableDatabase(String password) {
        return open(true);
    }

    public SQLiteDatabase getWritableDatabase(char[] password) {
        return open(true);
    }

    public SQLiteDatabase getReadableDatabase(String password) {
        return open(false);
    }

    public SQLiteDatabase getReadableDatabase(char[] password) {
        return open(false);
    }

    private SQLiteDatabase open(boolean writable) {
        try {
            return new SQLiteDatabase(writable ? helper.getWritableDatabase() : helper.getReadableDatabase());
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    public void close() {
        helper.close();
    }
}
