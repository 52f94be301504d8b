/*
 * Keeps string key-value pairs in a one-table SQLCipher database whose password is generated at
 * random and stored encrypted in the default SharedPreferences. open() must succeed before put or
 * get, since both use the database it sets. If no password can be recovered, or the recovered one
 * fails to open the file, the old database file is deleted and a new password is made, so stored
 * values are lost in that case.
 */
package com.belrito.android.common.prefs;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;

import com.belrito.android.util.AppLog;
import com.belrito.android.xsilibrary.crypto.PasswordCipher;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class EncryptedPreferences {

    private final static String logTag = AppLog.getCoreTag(EncryptedPreferences.class);

    private Context context;
    private PreferencesDbHelper dbHelper;
    private SQLiteDatabase database;
    private String packageName;
    private String password;

    private static String databaseName = "preference_database";
    private static int databaseVersion = 1;

    public EncryptedPreferences(Context context) {
        this.context = context;
        packageName = context.getApplicationContext().getPackageName();
    }

    public EncryptedPreferences open() throws SQLException {
        // A repeat open reuses the helper and the cached password; if that fails, it falls through
        // to the full setup below.
        if (dbHelper != null) {
            try {
                this.database = dbHelper.getWritableDatabase(password);
                return this;
            } catch (Exception e) {
                AppLog.logException(logTag, "Cannot open database", e);
            }
        }

        this.dbHelper = new PreferencesDbHelper(context);
        // The shared-preferences entry holds the password in encrypted form, and decrypting it
        // with the package name gives back the database password.
        if (TextUtils.isEmpty(password)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String salt = preferences.getString("shared_pref_encrypted_preference_pass", null);
            if (!TextUtils.isEmpty(salt)) {
                password = PasswordCipher.decrypt(packageName, salt);
            }
        }
        // Without a usable password the existing file cannot be read, so it is deleted before a
        // new password is made.
        if (TextUtils.isEmpty(password)) {
            deleteOldDatabase();
            password = generatePassword();
        }
        try {
            database = dbHelper.getWritableDatabase(password);
        } catch (Exception e) {
            // The stored password no longer opens the database, so start over with a new one
            deleteOldDatabase();
            password = generatePassword();
            database = dbHelper.getWritableDatabase(password);
        }
        return this;
    }

    private void deleteOldDatabase() {
        File file = context.getDatabasePath(databaseName);
        // The failure is only logged; open goes on even if the file could not be removed.
        if (file.exists() && !file.delete()) {
            AppLog.logError(logTag, "Cannot delete OldDatabase");
        }
    }

    public void put(String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put(PreferencesDbHelper.KEY_VALUE, value);
        // The update affects 0 rows when the key is new, and only then is a row inserted with the
        // key, so put does not add a second row for a key that already exists.
        if (database.update(PreferencesDbHelper.DATABASE_TABLE, cv,
                PreferencesDbHelper.KEY_NAME + "=?", new String[]{key}) <= 0) {
            cv.put(PreferencesDbHelper.KEY_NAME, key);
            database.insert(PreferencesDbHelper.DATABASE_TABLE, null, cv);
        }
    }

    public String get(String key, String defaultValue) {
        Cursor c = database.query(PreferencesDbHelper.DATABASE_TABLE,
                new String[]{PreferencesDbHelper.KEY_VALUE},
                PreferencesDbHelper.KEY_NAME + "=?", new String[]{key}, null,
                null, null);
        String value = defaultValue;
        // Only the first matching row is read; with no match the caller's default is returned.
        if (c.moveToFirst()) {
            value = c.getString(c.getColumnIndex(PreferencesDbHelper.KEY_VALUE));
        }
        c.close();
        return value;
    }

    public void close() {
    }

    private String generatePassword() {
        String password;
        SecureRandom random = new SecureRandom();
        // A 130-bit random value written in base 32 gives a password of at most 26 characters.
        BigInteger num = new BigInteger(130, random);
        password = num.toString(32);
        // Saved before the database is opened with it, so the next open can recover it.
        String num_encrypted = PasswordCipher.encrypt(context, packageName, password);
        SharedPreferences.Editor editPrefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editPrefs.putString("shared_pref_encrypted_preference_pass", num_encrypted);
        editPrefs.apply();
        return password;
    }

    private static class PreferencesDbHelper extends SQLiteOpenHelper {


        public static final String KEY_NAME = "key";
        public static final String KEY_VALUE = "value";

        public static final String DATABASE_TABLE = "preferences";
        private static final String DATABASE_CREATE =
                "create table " + DATABASE_TABLE + " (_id integer primary key autoincrement, "
                        + KEY_NAME + " text not null, " + KEY_VALUE
                        + " text not null);";

        PreferencesDbHelper(Context context) {
            super(context, databaseName, null, databaseVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            AppLog.logDebug(logTag, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
        }
    }

}
