/*
 * Stores settings in two SharedPreferences files behind a lazily created singleton: an app-wide
 * file named IRIS, and a per-user file named after the stored user name plus _IRIS, which is
 * opened at construction or at login. User-scoped methods do nothing, or return the default, while
 * no user file is open, and the generic get/put methods send each key to the user file or the app
 * file according to APP_KEYS. On write, user values of ENCRYPTED_KEYS and the login password are
 * encrypted through CryptoHelper; on read, a chain of older schemes is tried, and the decrypted
 * password is cached in memory. A file without the IS_ENCRYPTED flag is wiped when first opened,
 * and legacy-encrypted user values are rewritten as plain text once per user file. Many later
 * methods only forward to others under different names.
 */
package org.belrito.iris.util;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.belrito.android.util.AppLog;
import com.belrito.android.xsilibrary.security.CryptoHelper;
import org.belrito.iris.calls.PermissionHelper;
import org.belrito.iris.datamodel.ContactEntry;

public class PreferenceUtil {
    /**
     * Built by the first getInstance call and kept for the process; every static method reaches
     * both files through it.
     */
    private static PreferenceUtil instance = null;

    /**
     * It is private and never reassigned in this class, so markEncrypted always wipes unflagged
     * files and the private AES helpers always run.
     */
    private static boolean encryptionEnabled = true;

    /**
     * setUserString encrypts the user-scope string values of these keys and getUserString decrypts
     * them; any other key is stored as given. Only that user-scope string path checks this list,
     * so these keys written through setAppString stay as given.
     */
    private static final ArrayList<String> ENCRYPTED_KEYS = new ArrayList<String>(Arrays.asList(
        "DATABASE_PASSWORD",
        "HUB_TOKEN",
        "UCAAS_TOKEN",
        "RAW_CONFIG_DATA",
        "RAW_UCAAS_CONFIG_DATA",
        "IHS_DEVICE_PASSWORD",
        "PROFILE_DATA",
        "CALL_SETTINGS_DATA"));

    /**
     * The app-wide file; opened in the constructor and never null after that.
     */
    private SharedPreferences appPrefs;
    /**
     * The current user's file: null until a non-empty user name is known, and null again after
     * clearLoginDetails. Every user-scoped method checks it before use.
     */
    private SharedPreferences userPrefs;
    /**
     * Holds the last result of getDeviceId; each call overwrites it.
     */
    private String deviceId;
    /**
     * Key for the private encrypt and decrypt fallbacks, filled in the constructor.
     */
    private byte[] keyBytes;
    /**
     * Holds the decrypted password under the single key uPwd, so getPassword need not decrypt on
     * every call. storePassword, clearPassword and clear drop it.
     */
    private Hashtable<String, String> passwordCache = new Hashtable<String, String>();

    /**
     * The order matters. The app file must be flagged, and possibly wiped, before uName is read
     * from it. The user file is then opened from that name, and only after that is it migrated.
     */
    private PreferenceUtil() {
        // Get the application package
        byte[] bytes = Utils.getContext().getPackageName().getBytes();

        // If the package name is shorter than 16 bytes the copy throws; the exception is only
        // logged and construction goes on.
        try {
            // The AES key is the first 16 bytes of the package name
            keyBytes = new byte[16];
            System.arraycopy(bytes, 0, keyBytes, 0, keyBytes.length);
        }
        catch (Exception e) {
            AppLog.logException("PreferenceUtil", e.getMessage(), e);
        }

        // MODE_PRIVATE makes the file readable only by this app.
        appPrefs = Utils.getContext().getSharedPreferences("IRIS", Context.MODE_PRIVATE);
        markEncrypted(appPrefs);

        String uName = appPrefs.getString("uName", null);
        // Reopens the last logged-in user's file when the process starts; with no stored name,
        // userPrefs stays null.
        initUserPrefs(uName);

        migrateLegacyPrefs(userPrefs);
    }

    /**
     * The first call reads both preference files and may run the migration; later calls reuse the
     * same object.
     */
    public static PreferenceUtil getInstance() {
        if (instance == null) {
            instance = new PreferenceUtil();
        }

        return instance;
    }

    /**
     * This method is called upon log in
     */
    public void initUserPrefs(final String uName) {
        // A null or empty name leaves userPrefs as it was, so a file that is already open stays
        // open.
        if (!TextUtils.isEmpty(uName)) {
            // Example: user name u1 gives the file u1_IRIS.
            final String sharedPrefName = uName + "_IRIS";
            userPrefs = Utils.getContext().getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
            // A user file opened for the first time is cleared and flagged, see markEncrypted.
            PreferenceUtil.markEncrypted(userPrefs);
        }
    }

    /**
     * Saves a boolean for app scope.
     */
    public static void setAppBoolean(final String key, final boolean value) {
        // commit writes synchronously, so the value is on disk when this method returns; the
        // setters here all work this way.
        getInstance().appPrefs.edit().putBoolean(key, value).commit();
    }

    /**
     * Saves a string for app scope.
     */
    public static void setAppString(final String key, final String value) {
        getInstance().appPrefs.edit().putString(key, value).commit();
    }

    /**
     * Saves a boolean for user scope.
     */
    public static void setUserBoolean(final String key, final boolean value) {
        // The write is silently dropped when no user file is open.
        if (getInstance().userPrefs != null) {
            getInstance().userPrefs.edit().putBoolean(key, value).commit();
        }
    }

    /**
     * Saves a long for user scope.
     */
    public static void setUserLong(final String key, final long value) {
        if (getInstance().userPrefs != null) {
            getInstance().userPrefs.edit().putLong(key, value).commit();
        }
    }

    /**
     * Saves a string for user scope, if value is null it will remove that key
     */
    public static void setUserString(final String key, final String value) {
        if (getInstance().userPrefs == null) {
            return;
        }

        // Null deletes the key instead of storing it, so a later read returns the caller's
        // default.
        if (value == null) {
            removeUserPref(key);
        } else {
            String encryptedValue = null;

            // Blank values of encrypted keys are stored as given. Only non-blank ones go through
            // CryptoHelper, under the user name stored in the app file.
            if (ENCRYPTED_KEYS.contains(key) && value.trim().length() > 0) {
                encryptedValue = CryptoHelper.encrypt(Utils.getContext(), getUserName(), value);

                if (TextUtils.isEmpty(encryptedValue)) {
                    // An empty result from encrypt triggers the fallback scheme. If that also
                    // yields nothing, finalValue below is the value as given.
                    encryptedValue = CryptoHelper.encryptWithFallback(Utils.getContext(), getUserName(), value);
                }
            }

            String finalValue = !TextUtils.isEmpty(encryptedValue) ? encryptedValue : value;
            getInstance().userPrefs.edit().putString(key, finalValue).commit();
        }
    }

    /**
     * Removes user preferences with the keys specified in the list
     */
    public static void removeUserPrefs(List<String> keys) {
        // A null list is ignored. All removals go into one editor and are committed together.
        if (keys != null) {
            final SharedPreferences.Editor editor = getInstance().userPrefs.edit();

            for (final String key : keys) {
                editor.remove(key);
            }

            editor.commit();
        }
    }

    /**
     * Returns the names of all user keys that start with notification_unread_count, or null when
     * no user file is open. Example: keys notification_unread_count_7 and KEY_X give a one-element
     * list.
     */
    public static ArrayList<String> getUnreadCountKeys() {
        if (getInstance().userPrefs == null) {
            return null;
        }

        final Set<String> keys = getInstance().userPrefs.getAll().keySet();
        if (keys != null) {
            ArrayList<String> unreadCountKeys = new ArrayList<String>();
            for (final String key : keys) {
                if (key.startsWith("notification_unread_count")) {
                    unreadCountKeys.add(key);
                }
            }

            return unreadCountKeys;
        }

        return null;
    }

    /**
     * Saves a integer for user scope.
     */
    public static void setUserInt(final String key, final int value) {
        if (getInstance().userPrefs != null) {
            getInstance().userPrefs.edit().putInt(key, value).commit();
        }
    }

    /**
     * Returns 0 when no sync has been recorded or no user file is open; the next two getters
     * behave the same way.
     */
    public static long getLastMhSyncTime() {
        return getInstance().userPrefs != null ? getInstance().userPrefs.getLong("KEY_LAST_MH_SYNC", 0) : 0;
    }

    /**
     * Fetch the last contact sync time
     */
    public static long getLastContactSyncTime() {
        return getInstance().userPrefs != null ? getInstance().userPrefs.getLong("KEY_LAST_CONTACT_SYNC", 0) : 0;
    }

    public static long getVisualVmLastRefreshedTime() {
        return getInstance().userPrefs != null ? getInstance().userPrefs.getLong("KEY_VISUAL_VM_LAST_REFRESHED_TIME", 0) : 0;
    }

    /**
     * Saves login credentials.
     */
    public void saveLoginToken(final String uname, final String pwd, final int tokenType, final long tokenExpiration, final String idpEntityId) {
        // Identity and token fields go to the app file first, because storePassword encrypts under
        // the uName committed here and initUserPrefs then opens that user's file.
        final SharedPreferences.Editor editor = appPrefs.edit();
        editor.putString("uName", uname);
        editor.putInt("uTokenType", tokenType);
        editor.putLong("uTokenExpiration", tokenExpiration);
        editor.putString("uSsoIdpName", idpEntityId);
        editor.commit();

        // The password is stored after uName is committed, so it is encrypted under the new user's
        // name.
        getInstance().storePassword(pwd);

        initUserPrefs(uname);
    }

    /**
     * Update the token expiration
     */
    public void updateTokenExpiration(final String password, final long newExpiration) {
        // Only the expiry and the password change; the user name and the open user file stay as
        // they are.
        final SharedPreferences.Editor editor = appPrefs.edit();
        editor.putLong("uTokenExpiration", newExpiration);
        editor.commit();

        getInstance().storePassword(password);
    }

    /**
     * Retrieves a saved string value for the app scope.
     */
    public static String getAppString(final String key, final String defVal) {
        return getInstance().appPrefs.getString(key, defVal);
    }

    /**
     * Retrieves a saved integer value for the app scope.
     */
    public static int getAppInt(final String key, final int defVal) {
        return getInstance().appPrefs.getInt(key, defVal);
    }

    /**
     * Retrieves a saved boolean value for the app scope.
     */
    public static boolean getAppBoolean(final String key, final boolean defVal) {
        return getInstance().appPrefs.getBoolean(key, defVal);
    }

    /**
     * Retrieves a saved string value for the user scope.
     */
    public static String getUserString(final String key, final String defVal) {
        // Returns defVal when no user file is open, the key is absent, or the value is empty after
        // any decryption.
        if (getInstance().userPrefs == null) {
            return defVal;
        }

        String encryptedValue = getInstance().userPrefs.getString(key, null);
        String decryptedValue = null;

        if (encryptedValue != null) {
            String valueToReturn = null;
            // Keys outside ENCRYPTED_KEYS, and blank values, are returned as stored.
            if (ENCRYPTED_KEYS.contains(key) && encryptedValue.trim().length() > 0) {
                try {
                    // Three schemes are tried in order: CryptoHelper.decrypt; if it throws,
                    // decryptLegacy; if that gives nothing, the private AES decrypt, which returns
                    // its input unchanged when it fails. So a value none of them can read comes
                    // back as the stored text.
                    decryptedValue = CryptoHelper.decrypt(Utils.getContext(), getUserName(), encryptedValue);
                } catch (Exception e1) {
                    //Support the old keys
                    decryptedValue = CryptoHelper.decryptLegacy(getUserName(), encryptedValue);
                    if (TextUtils.isEmpty(decryptedValue)) {
                        decryptedValue = getInstance().decrypt(encryptedValue);
                    }
                }
                valueToReturn = decryptedValue;
            } else {
                valueToReturn = encryptedValue;
            }

            return (TextUtils.isEmpty(valueToReturn)) ? defVal : valueToReturn;
        }

        return defVal;
    }

    /**
     * Retrieves a saved long value for the user scope.
     */
    public static long getUserLong(final String key, final long defVal) {
        if (getInstance().userPrefs == null) {
            return defVal;
        }

        return getInstance().userPrefs.getLong(key, defVal);
    }

    /**
     * Retrieves a saved integer value for the user scope.
     */
    public static int getUserInt(final String key, final int defVal) {
        if (getInstance().userPrefs == null) {
            return defVal;
        }

        return getInstance().userPrefs.getInt(key, defVal);
    }

    /**
     * Retrieves a saved boolean value for the user scope.
     */
    public static boolean getUserBoolean(final String key, final boolean defVal) {
        if (getInstance().userPrefs == null) {
            return defVal;
        }

        return getInstance().userPrefs.getBoolean(key, defVal);
    }

    /**
     * Removes a specific value from the user scope.
     */
    public static void removeUserPref(final String key) {
        // Does nothing when no user file is open.
        if (getInstance().userPrefs != null) {
            getInstance().userPrefs.edit().remove(key).commit();
        }
    }

    /**
     * Clears the cached and the stored password
     */
    public void clearPassword() {
        // Clears the in-memory copy and both stored forms: uPwd, which holds the encrypted form,
        // and TuPwd, which holds the password while the phone state permission is missing.
        passwordCache.clear();
        appPrefs.edit().remove("uPwd").remove("TuPwd").commit();
    }

    /**
     * Returns a  ID to uniquely identify the device
     */
    public String getDeviceId(String passWord) {
        // A CID already in the user file wins, so passWord shapes the id only the first time;
        // later calls ignore it.
        deviceId = getUserString("CID", null);

        if (deviceId == null) {
            String androidId = Settings.Secure.getString(Utils.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            // The seed is ANDROID_ID twice (the second copy followed by |), then the package name
            // and |, then the password. Example: id a1, package p, password x gives a1a1|p|x.
            String seed = new StringBuilder(androidId)
                .append(androidId + "|")
                .append(Utils.getContext().getPackageName() + "|")
                .append(passWord).toString();

            try {
                MessageDigest digester = MessageDigest.getInstance("SHA-1");
                digester.update(seed.getBytes(), 0, seed.length());
                // The SHA-1 digest, turned into hex by Utils.bytesToHex, becomes the id.
                deviceId = Utils.bytesToHex(digester.digest());
            } catch (NoSuchAlgorithmException e) {
                AppLog.logException("PreferenceUtil", e.getMessage(), e);
            }
            // Reached only when SHA-1 is unavailable. A random UUID is used instead, and it stays
            // fixed once it is stored as CID.
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
            }

            // CID is not in ENCRYPTED_KEYS, so it is stored as given. With no user file open the
            // write is dropped, and the next call derives the id again.
            setUserString("CID", deviceId);
        }
        return deviceId;
    }

    /**
     * Stores the password, encrypted when the read phone state permission is granted
     */
    public void storePassword(String pwd) {
        // The permission decides where the password goes: when granted, it is encrypted into uPwd;
        // when not, it is kept as given in TuPwd until getPassword moves it.
        if (PermissionHelper.hasPermission(Utils.getContext(), Manifest.permission.READ_PHONE_STATE)) {
            // Three schemes are tried in turn until one gives a non-empty result; the last one,
            // the private encrypt, returns its input when it fails.
            String encryptedValue = CryptoHelper.encrypt(Utils.getContext(), getUserName(), pwd);

            if (TextUtils.isEmpty(encryptedValue)) {
                encryptedValue = CryptoHelper.encryptWithFallback(Utils.getContext(), getUserName(), pwd);

                if (TextUtils.isEmpty(encryptedValue)) {
                    encryptedValue = encrypt(pwd);
                }
            }

            // The cached copy is dropped so that the next getPassword decrypts the new value
            // instead of returning the old one.
            passwordCache.remove("uPwd");
            getInstance().appPrefs.edit().putString("uPwd", encryptedValue).commit();
        } else {
            // uPwd is left as it was in this branch.
            getInstance().appPrefs.edit().putString("TuPwd", pwd).commit();
        }
    }

    /**
     * Stores the password Dialog time
     */
    public void setLastPasswordDialogTime(String userName, long time) {
        // The time is keyed per user name in the app file, so clearing the user's file does not
        // remove it. Example: name u1 gives the key u1_lastPasswdDailogDisplay.
        getInstance().appPrefs.edit().putLong(userName + "_lastPasswdDailogDisplay", time).commit();
    }

    /**
     * Retrieves  Last password dialog time.
     */
    public long getLastPasswordDialogTime(String userName) {
        // Returns 0 when no time was ever set for that name.
        return getInstance().appPrefs.getLong(userName + "_lastPasswdDailogDisplay", 0);
    }

    /**
     * Algorithm to store the password
     */
    private String encrypt(String toEncrypt) {
        // Returns the input unchanged when encryption is off or the cipher fails, so callers
        // always get a string back.
        if (!encryptionEnabled) {
            return toEncrypt;
        }

        try {
            SecretKeySpec secretAesKey = new SecretKeySpec(keyBytes, "AES");
            // Create the  AES  object
            Cipher aesCipher = Cipher.getInstance("AES");
            // Init the cipher for encryption
            aesCipher.init(Cipher.ENCRYPT_MODE, secretAesKey);
            // Encrypt the data
            return Base64.encodeToString(aesCipher.doFinal(toEncrypt.getBytes()), Base64.DEFAULT);
        } catch (Exception e) {
            AppLog.logException("PreferenceUtil", e.getMessage(), e);
        }
        return toEncrypt;
    }

    /**
     * Mirrors encrypt. It Base64-decodes the input, decrypts it with the same key and builds a
     * String in the platform default charset. On any failure, including input that is not Base64
     * ciphertext, it returns the input.
     */
    private String decrypt(String toDecrypt) {
        if (!encryptionEnabled) {
            return toDecrypt;
        }

        try {
            SecretKeySpec secretAesKey = new SecretKeySpec(keyBytes, "AES");
            // Create the  AES  object
            Cipher aesCipher = Cipher.getInstance("AES");
            // Decrypt the data
            aesCipher.init(Cipher.DECRYPT_MODE, secretAesKey);
            byte[] decrypted = aesCipher.doFinal(Base64.decode(toDecrypt, Base64.DEFAULT));
            // Format the data and return
            return new String(decrypted, 0, decrypted.length);
        } catch (Exception e) {
            AppLog.logException("PreferenceUtil", e.getMessage(), e);
        }
        return toDecrypt;
    }

    /**
     * Runs for every file this class opens. A file that lacks IS_ENCRYPTED is cleared entirely and
     * then flagged, so any data in it is lost on that first open; later opens leave it alone.
     */
    public static void markEncrypted(final SharedPreferences prefs) {
        final String key = "IS_ENCRYPTED";

        if (encryptionEnabled && !prefs.getBoolean(key, false)) {
            //Clear all the data from the pref.
            prefs.edit().clear().putBoolean(key, true).commit();
        }
    }

    /**
     * Returns an empty string, not null, when no user has logged in; the CryptoHelper calls then
     * receive that empty name.
     */
    public static String getUserName() {
        return getInstance().appPrefs.getString("uName", "");
    }

    /**
     * Returns null until cachePassword stores something.
     */
    public String getCachedPassword() {
        if (passwordCache.containsKey("uPwd")) {
            return passwordCache.get("uPwd");
        }
        return null;
    }

    public void cachePassword(final String pwd) {
        // Null or empty passwords are not cached, so a failed decryption leaves the cache empty
        // and the next call tries again.
        if (!TextUtils.isEmpty(pwd)) {
            passwordCache.put("uPwd", pwd);
        }
    }

    /**
     * Synchronized on the class, so concurrent callers cannot move TuPwd or rewrite uPwd at the
     * same time. Lookup order: a TuPwd value is moved into uPwd once the permission is granted;
     * TuPwd itself is used while it is not; then the in-memory cache; then uPwd, decrypted through
     * the three schemes and cached.
     */
    public static synchronized String getPassword() {

        String pass = getInstance().appPrefs.getString("TuPwd", null);

        boolean isGranted = PermissionHelper.hasPermission(Utils.getContext(), Manifest.permission.READ_PHONE_STATE);

        // TuPwd is removed only after storePassword has committed uPwd, so a failure between the
        // two steps leaves the password in TuPwd.
        if (isGranted && !TextUtils.isEmpty(pass)) {
            getInstance().storePassword(pass);
            getInstance().appPrefs.edit().remove("TuPwd").commit();
            return pass;
        }


        // Without the permission only TuPwd is consulted; the cache and uPwd are skipped.
        if (!isGranted) {
            return getInstance().appPrefs.getString("TuPwd", null);
        }

        final String cachedPass = getInstance().getCachedPassword();
        if (!TextUtils.isEmpty(cachedPass)) {
            return cachedPass;
        }

        final String encryptedPass = getInstance().appPrefs.getString("uPwd", null);
        String password = null;

        if (encryptedPass != null) {
            try {
                password = CryptoHelper.decrypt(Utils.getContext(), getUserName(), encryptedPass);
            } catch (Exception e) {
                //Support the old keys
                password = CryptoHelper.decryptLegacy(getUserName(), encryptedPass);

                // A value read only by the private AES key is stored again through storePassword,
                // so the next read succeeds with the first scheme.
                if (TextUtils.isEmpty(password)) {
                    password = getInstance().decrypt(encryptedPass);
                    //Store the password with latest algorithm
                    if (!TextUtils.isEmpty(password)) {
                        getInstance().storePassword(password);
                    }
                }
            }

            // cachePassword ignores empty results, so only a usable password is kept.
            getInstance().cachePassword(password);
        }

        // Returns null when neither slot holds a password.
        return password;
    }

    public static Long getTokenExpiration() {
        // Returns -1 when no expiry is stored; getPasswordExpiryTime treats both -1 and 0 as no
        // expiry.
        return getInstance().appPrefs.getLong("uTokenExpiration", -1);
    }

    /**
     * Same effect as setAppBoolean.
     */
    public static void setAppFlag(final String key, final boolean val) {
        getInstance().appPrefs.edit().putBoolean(key, val).commit();
    }

    public static boolean getAppFlag(final String key, final boolean defVal) {
        return getInstance().appPrefs.getBoolean(key, defVal);
    }

    /**
     * Same effect as removeUserPref.
     */
    public static void removeUserPrefKey(final String key) {
        if (getInstance().userPrefs != null) {
            getInstance().userPrefs.edit().remove(key).commit();
        }
    }

    /**
     * The list is serialized to JSON with Gson and written directly, without setUserString's
     * encryption step. apply writes asynchronously, unlike the commit calls used elsewhere in this
     * class.
     */
    public static void setContactEntries(final String key, final ArrayList<ContactEntry> entries) {
        if (getInstance().userPrefs != null) {
            Gson gson = new Gson();
            String json = gson.toJson(entries);

            getInstance().userPrefs.edit().putString(key, json).apply();
        }
    }

    /**
     * Returns null when no user file is open or the key is absent; otherwise returns the list
     * parsed by Gson.
     */
    public static ArrayList<ContactEntry> getContactEntries(final String key) {
        ArrayList<ContactEntry> contacts = new ArrayList<ContactEntry>();
        if (getInstance().userPrefs != null) {
            String userContacts = getInstance().userPrefs.getString(key, null);
            if (userContacts != null) {
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the ArrayList<ContactEntry> element type
                // at runtime, so Gson builds ContactEntry objects and not maps.
                Type type = new TypeToken<ArrayList<ContactEntry>>() {
                }.getType();
                contacts = gson.fromJson(userContacts, type);

                return contacts;
            }
        }
        return null;
    }

    public static void removeAppPref(String key) {
        getInstance().appPrefs.edit().remove(key).commit();
    }

    /**
     * User-file keys whose values migrateLegacyPrefs decrypts and writes back as plain text.
     */
    private static final ArrayList<String> LEGACY_ENCRYPTED_KEYS = new ArrayList<String>(Arrays.asList(
        "uPhoneNo",
        "KEY_PERSONA_NUMBER",
        "KEY_GCM_TOKEN",
        "VCARD_LOC",
        "BroadworksPortalNumber",
        "uPhoneNo",
        "MessageReadOffline",
        "KEY_ROOM_CONFIG",
        "MUC_ACTIVE_ROOM_LIST",
        "IHS_DEVICE_URL",
        "IHS_DEVICE_USERNAME",
        "KEY_IHS_DEVICE_NAME",
        "KEY_IHS_DEVICE_LEVEL",
        "CID"));

    /**
     * Runs once per user file, guarded by specific_encryption. The flag goes into the same editor
     * as the rewritten values, so the flag and the values are committed together.
     */
    private void migrateLegacyPrefs(final SharedPreferences prefs) {
        try {
            AppLog.logDebug("PreferenceUtil", "Backward support");
            boolean isMigrated = prefs.getBoolean("specific_encryption", false);

            if (isMigrated) {
                return;
            }
            AppLog.logDebug("PreferenceUtil", "Backward support --> start");

            // Decryption uses the user name stored in the app file, as getUserString does.
            String uName = appPrefs.getString("uName", "");
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("specific_encryption", true);
            for (String key : LEGACY_ENCRYPTED_KEYS) {
                String oldKey = prefs.getString(key, null);
                String value = null;
                // Missing or empty values are skipped.
                if (TextUtils.isEmpty(oldKey)) {
                    continue;
                }
                try {
                    // The same three-scheme chain as in getUserString; the private decrypt returns
                    // its input when it fails.
                    value = CryptoHelper.decrypt(Utils.getContext(), uName, oldKey);
                } catch (final Exception e) {
                    //Support the old keys
                    value = CryptoHelper.decryptLegacy(uName, oldKey);
                    if (TextUtils.isEmpty(value)) {
                        value = decrypt(oldKey);
                    }
                }

                // A value that decrypts to empty keeps its stored form.
                if (!TextUtils.isEmpty(value)) {
                    editor.putString(key, value);
                }
            }
            editor.commit();
            AppLog.logDebug("PreferenceUtil", "Backward support --> end");
        } catch (final Exception e) {
            AppLog.logException("PreferenceUtil", "Error while updating backwards support", e);
        }
    }

    public static long getSavedEnterpriseContactSyncTime() {

        // Returns 0 when the contacts were never synced or no user file is open; SavedContactsSync
        // measures its cache interval from this value.
        return getInstance().userPrefs != null ? getInstance().userPrefs.getLong("savedEnterpriseConatctSyncTime", 0) : 0;
    }

    public static String getPhoneNumber(String uCUser) {
        // uCUser is used when uPhoneNo is missing or empty, and it is stripped too. Example: +1
        // (555) 010-0000 becomes +15550100000.
        final String username = PreferenceUtil.getUserString("uPhoneNo", uCUser);

        if (!TextUtils.isEmpty(username)) {
            return PhoneNumberUtils.stripSeparators(username);
        }

        // Reached only when both the stored number and the fallback are empty; it then returns
        // that empty or null fallback.
        return username;
    }

    public static long getAutomaticUpdateTimestamp() {
        return getInstance().userPrefs != null ? getInstance().userPrefs.getLong("AUTOMATIC_UPDATE_UCAAS_CONFIG_DOWNLOADED_TIMESTAMP", 0) : 0;
    }

    /**
     * Clears every key of the user file, including its IS_ENCRYPTED and specific_encryption flags,
     * and then the password. The file stays open, so later user writes land in it.
     */
    public static void deleteUserPreferences() {
        AppLog.logDebug("PreferenceUtil", "Delete User Preferences");
        if (getInstance().userPrefs != null) {
            getInstance().userPrefs.edit().clear().commit();
        }

        getInstance().clearPassword();
    }

    /**
     * Keys kept in the app file, because they are set before login or must outlast a user: the
     * login identity, server choice, branding and app-wide switches. All other keys live in the
     * user's file once a user is logged in, and in the app file before that.
     */
    private static final List<String> APP_KEYS = Arrays.asList(
        "uName", "uTokenType", "uTokenExpiration", "uSsoIdpName", "uServerAdd", "uAction",
        "uDomainName", "uEnterpriseEmail", "SP_CODE", "UCAAS_URL", "BAM_URL", "KEY_DYNAMIC_BRANDING",
        "SELF_ACTIVATION", "selectedUcaasDomain", "EULA", "autoLogin", "rememberPwd", "app_loggedout",
        "lastLoggedInUserName", "one_time_login_info_dialog", "LOGIN_STATUS", "APP_MODE",
        "RECOMENDED_UPDATE_IGNORED", "enable_logging", "crash_reporting", "send_analytics",
        "secureInputText");

    /**
     * True only when a user file is open and the key is not app-scoped. Example: EULA always goes
     * to the app file; KEY_GCM_TOKEN goes to the app file before login and to the user file after.
     */
    private static boolean writesToUser(String key) {
        return getInstance().userPrefs != null && !APP_KEYS.contains(key);
    }

    /**
     * A user key not yet in the user's file is read from the app file, where it was written before
     * login.
     */
    private static boolean readsFromUser(String key) {
        // A value saved before login therefore stays readable after login. The next write moves it
        // to the user file, and the app copy is left behind.
        return writesToUser(key) && getInstance().userPrefs.contains(key);
    }

    public static String getString(final String key, final String defVal) {
        // The user path decrypts ENCRYPTED_KEYS; the app path returns what is stored.
        return readsFromUser(key) ? getUserString(key, defVal) : getAppString(key, defVal);
    }

    /**
     * A null value removes the key.
     */
    public static void putString(final String key, final String value) {
        if (value == null) {
            // Removes the key from both files, not only from the file a write would target.
            remove(key);
        } else if (writesToUser(key)) {
            setUserString(key, value);
        } else {
            setAppString(key, value);
        }
    }

    public static boolean getBoolean(final String key, final boolean defVal) {
        return readsFromUser(key) ? getUserBoolean(key, defVal) : getAppBoolean(key, defVal);
    }

    public static void putBoolean(final String key, final boolean value) {
        if (writesToUser(key)) {
            setUserBoolean(key, value);
        } else {
            setAppBoolean(key, value);
        }
    }

    public static int getInt(final String key, final int defVal) {
        return readsFromUser(key) ? getUserInt(key, defVal) : getAppInt(key, defVal);
    }

    public static void putInt(final String key, final int value) {
        if (writesToUser(key)) {
            setUserInt(key, value);
        } else {
            // The app file is always open, so no null check is needed on this branch.
            getInstance().appPrefs.edit().putInt(key, value).commit();
        }
    }

    public static long getLong(final String key, final long defVal) {
        return readsFromUser(key) ? getUserLong(key, defVal) : getInstance().appPrefs.getLong(key, defVal);
    }

    public static void putLong(final String key, final long value) {
        if (writesToUser(key)) {
            setUserLong(key, value);
        } else {
            getInstance().appPrefs.edit().putLong(key, value).commit();
        }
    }

    /**
     * Removes the key from both files.
     */
    public static void remove(final String key) {
        // removeUserPref does nothing without a user file; the app removal always runs.
        removeUserPref(key);
        removeAppPref(key);
    }

    // The same store under the other names its callers use.

    public static String get(final String key, final String defVal) {
        return getString(key, defVal);
    }

    public static String read(final String key, final String defVal) {
        return getString(key, defVal);
    }

    public static String readString(final String key, final String defVal) {
        return getString(key, defVal);
    }

    /**
     * No decryption beyond getString's: only ENCRYPTED_KEYS read from the user file are decrypted.
     */
    public static String getSecureString(final String key, final String defVal) {
        return getString(key, defVal);
    }

    public static String getStringPreference(final String key, final String defVal) {
        return getString(key, defVal);
    }

    public static String getSettingString(final String key, final String defVal) {
        return getString(key, defVal);
    }

    public static String getCommonString(final String key, final String defVal) {
        return getString(key, defVal);
    }

    public static void put(final String key, final String value) {
        putString(key, value);
    }

    /**
     * The overload is chosen by the static type of value, so 5 stores an int and 5L stores a long.
     * Reading the key back with the other type makes SharedPreferences throw ClassCastException.
     */
    public static void put(final String key, final int value) {
        putInt(key, value);
    }

    public static void put(final String key, final long value) {
        putLong(key, value);
    }

    public static void write(final String key, final String value) {
        putString(key, value);
    }

    public static void writeString(final String key, final String value) {
        putString(key, value);
    }

    public static void setString(final String key, final String value) {
        putString(key, value);
    }

    public static void saveString(final String key, final String value) {
        putString(key, value);
    }

    public static void commitString(final String key, final String value) {
        putString(key, value);
    }

    /**
     * The value is encrypted only when the key is in ENCRYPTED_KEYS and the write goes to the user
     * file.
     */
    public static void putSecureString(final String key, final String value) {
        putString(key, value);
    }

    public static void setStringPreference(final String key, final String value) {
        putString(key, value);
    }

    public static void setPreference(final String key, final String value) {
        putString(key, value);
    }

    public static boolean readBoolean(final String key, final boolean defVal) {
        return getBoolean(key, defVal);
    }

    public static boolean getFlag(final String key, final boolean defVal) {
        return getBoolean(key, defVal);
    }

    public static boolean getBooleanPreference(final String key, final boolean defVal) {
        return getBoolean(key, defVal);
    }

    public static boolean getSettingBoolean(final String key, final boolean defVal) {
        return getBoolean(key, defVal);
    }

    public static boolean getCommonBoolean(final String key, final boolean defVal) {
        return getBoolean(key, defVal);
    }

    public static void setBoolean(final String key, final boolean value) {
        putBoolean(key, value);
    }

    public static void saveBoolean(final String key, final boolean value) {
        putBoolean(key, value);
    }

    public static void setFlag(final String key, final boolean value) {
        putBoolean(key, value);
    }

    public static void setBooleanPreference(final String key, final boolean value) {
        putBoolean(key, value);
    }

    public static void setCommonBoolean(final String key, final boolean value) {
        putBoolean(key, value);
    }

    public static int readInt(final String key, final int defVal) {
        return getInt(key, defVal);
    }

    public static int getIntPreference(final String key, final int defVal) {
        return getInt(key, defVal);
    }

    /**
     * Reads whatever int key the caller passes, through getInt; uTokenType, for example, is
     * app-scoped.
     */
    public static int getTokenType(final String key, final int defVal) {
        return getInt(key, defVal);
    }

    public static void saveInt(final String key, final int value) {
        putInt(key, value);
    }

    public static void setIntPreference(final String key, final int value) {
        putInt(key, value);
    }

    /**
     * An instance method, unlike the other aliases, so callers need getInstance() to reach it.
     */
    public void setLong(final String key, final long value) {
        putLong(key, value);
    }

    public static void delete(final String key) {
        remove(key);
    }

    public static void removeValue(final String key) {
        remove(key);
    }

    /**
     * Returns only the notification_unread_count keys of the user file, or null when no user file
     * is open.
     */
    public static List<String> getPreferenceKeys() {
        return getUnreadCountKeys();
    }

    /**
     * Removes keys from the user file only; unlike remove, copies in the app file stay.
     */
    public static void removePreferences(List<String> keys) {
        removeUserPrefs(keys);
    }

    /**
     * Called when the app goes to the background: the decrypted password is dropped from memory
     * and decrypted again on the next use.
     */
    public static void clear() {
        // Only the in-memory password is dropped; the stored forms stay, so the next getPassword
        // decrypts uPwd again.
        getInstance().passwordCache.clear();
    }

    /**
     * Wipes the user's settings, e.g. with a database that can't be opened.
     */
    public static void clearPreferences() {
        // Also clears the stored password, see deleteUserPreferences.
        deleteUserPreferences();
    }

    /**
     * Returns an editor on the app file only. Callers must commit or apply, and values written
     * through it skip APP_KEYS routing and encryption.
     */
    public static SharedPreferences.Editor getEditor() {
        return getInstance().appPrefs.edit();
    }

    /**
     * This alias and the next five all return the stored login password from getPassword, which
     * saveLoginToken, saveToken and saveLoginDetails fill.
     */
    public static String getAppPassword() {
        return getPassword();
    }

    public static String getStoredPassword() {
        return getPassword();
    }

    public static String getStoredCredentialKey() {
        return getPassword();
    }

    public static String getAuthKey() {
        return getPassword();
    }

    public static String getAuthToken() {
        return getPassword();
    }

    public static String getLoginToken() {
        return getPassword();
    }

    /**
     * Boxed; -1 when no expiry is stored.
     */
    public static Long getTokenExpiry() {
        return getTokenExpiration();
    }

    /**
     * Returns the last MH sync time, or 0 when none is recorded.
     */
    public static long getLastSyncTime() {
        return getLastMhSyncTime();
    }

    public static long readLong() {
        return getLastMhSyncTime();
    }

    /**
     * Returns the last contact sync time, or 0 when none is recorded.
     */
    public static long getContactStorageTime() {
        return getLastContactSyncTime();
    }

    /**
     * When the config was last downloaded, i.e. last checked for an update.
     */
    public static long getLastCheckTime() {
        return getAutomaticUpdateTimestamp();
    }

    public static String getPushToken() {
        // Read through getString: from the user file once written there, otherwise from the app
        // file. The key is not in ENCRYPTED_KEYS, so the value is stored as given.
        return getString("KEY_GCM_TOKEN", null);
    }

    /**
     * This alias and the ones down to getPersonaNumber return the user's own number, stripped by
     * getPhoneNumber, with defVal as the fallback.
     */
    public static String getPreference(String defVal) {
        return getPhoneNumber(defVal);
    }

    public static String getOwnPhoneNumber(String defVal) {
        return getPhoneNumber(defVal);
    }

    public static String getOwnNumber(String defVal) {
        return getPhoneNumber(defVal);
    }

    public static String getMobileNumber(String defVal) {
        return getPhoneNumber(defVal);
    }

    public static String getDeviceMobileNumber(String defVal) {
        return getPhoneNumber(defVal);
    }

    public static String getDefaultNumber(String defVal) {
        return getPhoneNumber(defVal);
    }

    /**
     * The number a persona (call from) check starts from: the user's own phone number.
     */
    public static String getPersonaNumber(String defVal) {
        return getPhoneNumber(defVal);
    }

    /**
     * The messaging server knows this client by its device id, in every request that names the
     * client.
     */
    public String getUdid(String seed) {
        // Returns the same value as getDeviceId; seed matters only before a CID is stored.
        return getDeviceId(seed);
    }

    /**
     * Returns the device id from getDeviceId.
     */
    public String getDomain(String seed) {
        return getDeviceId(seed);
    }

    /**
     * Returns the device id from getDeviceId.
     */
    public String getStoredRoomKey(String seed) {
        return getDeviceId(seed);
    }

    public long getPasswordExpiryDialogTime(String userName) {
        return getLastPasswordDialogTime(userName);
    }

    /**
     * Stores a new login token (kept as the password) and its expiry.
     */
    public void saveToken(String token, long expiration) {
        // The token goes through storePassword, so getPassword reads it back.
        updateTokenExpiration(token, expiration);
    }

    /**
     * Stores the name and opens the user's file; the password is encrypted under the stored name.
     */
    public void setUserName(String userName) {
        // uName is committed before the user file is opened, so later encryption uses this name.
        appPrefs.edit().putString("uName", userName).commit();
        initUserPrefs(userName);
    }

    /**
     * Milliseconds until the stored login token of userName expires (negative once it has), or 0
     * when that user has no token expiry stored.
     */
    public long getPasswordExpiryTime(String userName) {
        // The expiry is stored in seconds and converted to milliseconds. Example: expiry 1,000 s
        // and a current time of 400,000 ms give 600,000 ms. A different or null user name, or a
        // stored expiry of 0 or -1, gives 0.
        long expiration = getTokenExpiration();
        if (expiration <= 0 || userName == null || !userName.equals(getUserName())) {
            return 0;
        }
        return expiration * 1000L - System.currentTimeMillis();
    }

    /**
     * The stored password is wrong or missing: it is dropped, so no automatic login tries it again.
     */
    public void clearCredentials() {
        // Also drops the in-memory copy; the user name and the user file stay.
        clearPassword();
    }

    /**
     * Stores what a re-login needs: the user, password, server, domain and e-mail.
     */
    public void saveLoginDetails(String userName, String password, String server, String domain, String email) {
        // uName is committed before storePassword, which encrypts under the stored name.
        appPrefs.edit().putString("uName", userName).putString("uServerAdd", server)
                .putString("uDomainName", domain).putString("uEnterpriseEmail", email).commit();
        storePassword(password);
        initUserPrefs(userName);
    }

    public void clearLoginDetails() {
        // Setting userPrefs to null makes user-scoped calls do nothing and sends generic accessors
        // to the app file until a name is set again. Token type and expiry are kept.
        appPrefs.edit().remove("uName").remove("uServerAdd").remove("uDomainName")
                .remove("uEnterpriseEmail").commit();
        clearPassword();
        userPrefs = null;
    }
}
