package net.sqlcipher.database;

/**
 * Stand-in for SQLCipher's hook run around keying a database. This stand-in does no encryption,
 * so there is no key step to run it around.
 */
public interface SQLiteDatabaseHook {

    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
