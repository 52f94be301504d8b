package net.sqlcipher.database;

/**
 * Stand-in for SQLCipher's SQLiteException. This stand-in does no encryption: it hands every
 * call on to android.database.sqlite, whose failures it passes on as this type.
 */
public class SQLiteException extends net.sqlcipher.SQLException {

    public SQLiteException(String error) {
        super(error);
    }
}
