package net.sqlcipher;

/**
 * Stand-in for SQLCipher's net.sqlcipher.Cursor: the cursor type its database hands out. This
 * stand-in does no encryption; its cursors are android.database.sqlite's.
 */
public interface Cursor extends android.database.Cursor {
}
