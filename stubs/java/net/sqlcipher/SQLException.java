package net.sqlcipher;

/**
 * Stand-in for SQLCipher's net.sqlcipher.SQLException (the library has no native part for this
 * JVM). This stand-in does no encryption: it hands every call on to android.database.sqlite.
 */
public class SQLException extends android.database.SQLException {

    public SQLException(String error) {
        super(error);
    }
}
