/*
 * Per-user local store for messages, contacts, group chat (MUC) records, vCards, favorites, call
 * logs, avatars, attachments, locations and subscriber data, built on greenDAO over either plain
 * SQLite or SQLCipher. Most public operations first call ensureOpen. It lazily opens the file
 * named after the logged-in user, converts it between encrypted and plain form to match a resource
 * flag, and then builds the DAO master, session and async session. Most methods end by clearing
 * the session's identity cache, so later reads come fresh from the database. Queries are mostly
 * hand-built SQL strings with values escaped by doubling quotes, passed to greenDAO as string
 * WHERE conditions or run raw through cursors; failures are logged and turned into null, empty or
 * false results. The class is also a ContentObservable that keeps named weak observer references,
 * which restoreDatabase carries over when a copy made by createCopy is moved back into place.
 */
package org.belrito.iris.datamodel.db;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObservable;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ca.bell.btcmobile.R;

import com.belrito.android.util.AppLog;
import com.belrito.android.umslibrary.model.FavoriteRecord;
import com.belrito.android.umslibrary.model.MUCBaseInfo;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.request.MessageListRequest;
import com.belrito.android.umslibrary.request.VCardsRequest;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.core.UserProfileData;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sqlcipher.database.SQLiteDatabaseHook;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.attachments.AttachmentManager;
import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.calls.MUCManager;
import org.belrito.iris.calls.PermissionHelper;
import org.belrito.iris.calls.XsiSessionManager;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;
import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.async.AsyncOperation;
import org.greenrobot.greendao.async.AsyncOperationListener;
import org.greenrobot.greendao.async.AsyncSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.query.LazyList;
import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

/**
 * Each instance holds one chain of helper, raw database, DAO master, session and async session.
 * All of them stay null until openDatabase succeeds, and closeConnections resets them. An instance
 * made by the no-argument constructor has none of its fields set up; createCopy fills the ones it
 * needs by hand.
 */
public class DatabaseManager extends ContentObservable implements AsyncOperationListener {
    private static final String LOG_TAG = "DatabaseManager";
    /**
     * Completed async operations, appended by onAsyncOperationCompleted from the async session's
     * worker thread. A copy-on-write list lets that append run without a lock.
     */
    private List<AsyncOperation> asyncListeners;
    private DaoMaster daoMaster;
    private DaoSession daoSession;
    private Database daoDatabase;
    private AsyncSession asyncSession;
    /**
     * Cached database key. It is filled on first need from preferences or newly generated, then
     * reused for opening and for the encrypt and decrypt conversions.
     */
    private String databasePassword;
    /**
     * Name of the file a copy came from. Only createCopy sets it, and restoreDatabase moves this
     * instance's file back to that name.
     */
    private String backupName;
    /**
     * Open helper for databaseName. closeConnections sets it to null and openDatabase builds a new
     * one when it is missing.
     */
    private DaoMaster.DatabaseHelper helper;
    private Context context;
    private String databaseName;
    /**
     * Named observers held through weak references, so registering here does not keep an observer
     * alive. restoreDatabase reads this map to register the same observers on the replacement
     * manager.
     */
    private Map<String, WeakReference<ContentObserver>> observers = new HashMap<>();
    /**
     * Set once opening with the stored key fails. From then on ensureOpen refuses to open and
     * closeConnections deletes the file; nothing in this class sets it back to false.
     */
    private boolean corrupted;

    /**
     * Bare instance with no context, name or helper; createCopy builds one and sets those fields
     * itself.
     */
    public DatabaseManager() {
    }

    /**
     * Takes the user from the live session and falls back to the stored user name. On that
     * fallback path, a missing stored name, a missing password or a set logged-out flag throws, so
     * a manager is only built for a user who has credentials.
     */
    public DatabaseManager(Context context) throws Exception {
        this.context = context;
        String userName = XsiSessionManager.getInstance().getLoginUserId();
        AppLog.logVerbose(LOG_TAG, "Creating DatabaseManager. Logged in user " + userName);
        if (TextUtils.isEmpty(userName)) {
            userName = PreferenceUtil.getString("uName", null);
            String password = PreferenceUtil.getPassword();
            AppLog.logVerbose(LOG_TAG, "DatabaseManager Logged in user from Pref " + userName);
            boolean isLogout = PreferenceUtil.getBoolean("app_loggedout", false);
            AppLog.logVerbose(LOG_TAG, "DatabaseManager isLogout " + isLogout);
            if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password) || isLogout) {
                throw new Exception("Unable to create DatabaseManager");
            }
        }
        if (!TextUtils.isEmpty(userName)) {
            // One file per user: user id u1 gives the database name u1_iris_messenger.
            this.databaseName = userName + "_iris_messenger";
            this.helper = new DaoMaster.DatabaseHelper(this.context, this.databaseName, null);
        } else {
            AppLog.logDebug(LOG_TAG, "Unable to create mHelper since username is null");
        }
        asyncListeners = new CopyOnWriteArrayList<AsyncOperation>();
    }

    public String getDatabaseName() {
        return this.databaseName;
    }

    /**
     * Called by the async session, which openDatabase registers this instance with, whenever a
     * queued operation finishes; the operation is only recorded.
     */
    @Override
    public void onAsyncOperationCompleted(AsyncOperation op) {
        asyncListeners.add(op);
    }

    /**
     * Guard used before database work. Once corruption is flagged it throws SQLiteException
     * without touching the file. When openDatabase reports a corrupt file, the flag is set and a
     * sign-out broadcast goes out. That failing call then returns normally with no session open.
     */
    public void ensureOpen() throws SQLiteException {
        try {
            if (corrupted) {
                throw new SQLiteException("Database got corrupted");
            } else {
                openDatabase();
            }
        } catch (CorruptDatabaseException cde) {
            AppLog.logError(LOG_TAG, cde.getMessage());
            corrupted = true;
            // A local broadcast, so only receivers inside this app get the sign-out request.
            LocalBroadcastManager.getInstance(Utils.getContext()).sendBroadcast(new Intent("connect.app.SIGN_OUT"));
        }
    }

    /**
     * Does nothing when a database is already open or corruption is flagged, so repeated calls
     * cost little.
     */
    public void openDatabase() throws SQLiteException {
        if (daoDatabase == null && !corrupted) {
            // Without READ_PHONE_STATE it returns quietly and leaves the session null, so callers
            // find no open database.
            if (!PermissionHelper.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                AppLog.logDebug(LOG_TAG, "can't open db without phone state permission");
                return;
            }
            // The resource flag decides the target form. An existing file in the other form is
            // converted in place before the helper opens it; for example, a plain file with the
            // flag on goes through encryptDatabase first.
            boolean isDbEncryptEnabled = context.getResources().getBoolean(R.bool.enableDBEncryption);
            String databasePath = context.getDatabasePath(databaseName).getAbsolutePath();
            File dbFile = new File(databasePath);
            if (dbFile.exists()) {
                if (isDatabaseEncrypted(databaseName)) {
                    AppLog.logDebug(LOG_TAG, "existing db encrypted, encrypted enabled in branding? " + isDbEncryptEnabled);
                    if (!isDbEncryptEnabled) {
                        decryptDatabase();
                    }
                } else {
                    AppLog.logDebug(LOG_TAG, "existing db Not encrypted, encrypted enabled in branding? " + isDbEncryptEnabled);
                    if (isDbEncryptEnabled) {
                        encryptDatabase();
                    }
                }
            }
            // closeConnections sets the helper to null, so reopening after a close needs a fresh
            // helper here.
            if (helper == null) {
                helper = new DaoMaster.DatabaseHelper(context, databaseName, null);
            }
            if (isDbEncryptEnabled) {
                try {
                    // A SQLCipher failure here, such as a key that does not fit the file, becomes
                    // CorruptDatabaseException, which ensureOpen turns into the corrupted state.
                    daoDatabase = helper.getEncryptedWritableDb(getDatabasePassword());
                } catch (net.sqlcipher.database.SQLiteException e) {
                    AppLog.logError(LOG_TAG, e.getMessage());
                    throw new CorruptDatabaseException("Unable to open the datable");
                }

            } else {
                daoDatabase = new StandardDatabase(helper.getWritableDatabase());
            }
            // Master, session and async session are rebuilt together on each open. The async
            // session reports finished operations back through onAsyncOperationCompleted.
            this.daoMaster = new DaoMaster(daoDatabase);
            this.daoSession = daoMaster.newSession();
            this.asyncSession = daoSession.startAsyncSession();
            asyncSession.setListener(this);
        }

    }

    /**
     * Resolves the key in three steps: the cached field, then the stored preference, then a new
     * random key that is stored for later opens. 128 random bytes give 172 Base64 characters
     * before the line breaks the DEFAULT flag adds. Base64 output contains no single quote, which
     * matters because encryptDatabase places the key inside a quoted SQL literal. An exception
     * while generating is logged, and the field's current value is returned.
     */
    private String getDatabasePassword() {
        AppLog.logDebug(LOG_TAG, "Get Database Password");
        if (TextUtils.isEmpty(databasePassword)) {
            databasePassword = PreferenceUtil.readString("DATABASE_PASSWORD", null);
            try {
                if (databasePassword == null) {
                    AppLog.logDebug(LOG_TAG, "Create Database Password");
                    byte[] rand = new byte[128];
                    SecureRandom secRand = new SecureRandom();
                    secRand.nextBytes(rand);
                    databasePassword = Base64.encodeToString(rand, Base64.DEFAULT);
                    PreferenceUtil.writeString("DATABASE_PASSWORD", databasePassword);

                }
            } catch (Exception e) {
                AppLog.logException(LOG_TAG, e.getMessage(), e);
            }
        }
        return databasePassword;
    }

    /**
     * Clears the session, closes the database and then the helper, so the next openDatabase
     * rebuilds everything. daoDatabase is always reset to null.
     */
    public void closeConnections() {
        AppLog.logVerbose(LOG_TAG, "Close DB Connections Called");
        if (daoSession != null) {
            // Clearing drops the identity-scope cache, so no entity loaded through the old
            // connection is handed out again.
            daoSession.clear();
            daoSession = null;
        }

        if (daoDatabase != null) {
            // A raw Android SQLiteDatabase is closed only while it is still open; any other raw
            // type, such as the SQLCipher one, is closed unconditionally.
            if (daoDatabase.getRawDatabase() instanceof SQLiteDatabase) {
                if (((SQLiteDatabase) daoDatabase.getRawDatabase()).isOpen()) {
                    daoDatabase.close();
                }
            } else {
                daoDatabase.close();
            }
            daoDatabase = null;
        }

        if (helper != null) {
            helper.close();
            helper = null;
        }

        // A corrupted store is wiped here: the file is deleted and the preferences are cleared
        // through PreferenceUtil, so the next open starts from no file.
        if (corrupted) {
            String databasePath = Utils.getContext().getDatabasePath(databaseName).getAbsolutePath();
            File dbFile = new File(databasePath);
            if (dbFile.exists()) {
                dbFile.delete();
            }
            PreferenceUtil.clearPreferences();
        }
    }

    /**
     * Wraps a value as a double-quoted SQL token and doubles inner double quotes, so a"b becomes
     * "a""b". Null becomes the empty pair "".
     */
    public String quoteValue(String value) {
        if (value == null) return "\"\"";
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    /**
     * Same escaping with % on both sides for a substring LIKE, so ab becomes "%ab%". Percent signs
     * and underscores in the value are not escaped and still act as wildcards.
     */
    public String quoteLike(String value) {
        if (value == null) return "\"\"";
        return "\"%" + value.replace("\"", "\"\"") + "%\"";
    }

    /**
     * For single-quoted SQL literals: it's becomes it''s. String.valueOf turns null into the text
     * null, so a null value ends up matching that literal word.
     */
    private String escapeSingleQuotes(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Double-quote counterpart, with the same null-to-text rule.
     */
    private String escapeDoubleQuotes(String value) {
        return String.valueOf(value).replace("\"", "\"\"");
    }

    /**
     * Looks up one message by MSG_ID. An empty id returns null at once, and errors, including a
     * flagged corruption, are logged and give null.
     */
    public synchronized MessageBean findMessage(String messageId) {
        if (TextUtils.isEmpty(messageId))
            return null;

        try {
            ensureOpen();
            QueryBuilder<MessageBean> qb = daoSession.getMessageDao().queryBuilder();
            StringBuilder sb = new StringBuilder();
            sb.append("MSG_ID IN (");
            sb.append(quoteValue(messageId)).append(")");
            // greenDAO places a StringCondition after WHERE exactly as written, so this hand-built
            // text is the whole filter.
            qb.where(new WhereCondition.StringCondition(sb.toString()));

            List<MessageBean> messageBeans = qb.listLazy();
            if (messageBeans != null && messageBeans.size() > 0) {
                // A found bean is returned before any clear; the clear below runs only when
                // nothing matched.
                return messageBeans.get(0);
            }
            daoSession.clear();
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Returns up to limit messages of a window, oldest CREATED_TS first, matched by substring. The
     * second argument is used only for the placeholder built when nothing matches.
     */
    public synchronized ArrayList<MessageBean> getMessagesByWindow(String windowId, String startWindowId, int limit) {

        if (TextUtils.isEmpty(windowId))
            return null;

        try {
            ensureOpen();
            QueryBuilder<MessageBean> qb = daoSession.getMessageDao().queryBuilder();
            StringBuilder sb = new StringBuilder();

            String wId = windowId;
            // A room id is cut to its -myroom- part so the match ignores what comes before it:
            // abc-myroom-x1 becomes -myroom-x1 and matches any window id that contains that text.
            int firstIndexOf = wId.indexOf("-myroom-");
            if (firstIndexOf != -1) {
                wId = wId.substring(firstIndexOf);
            }
            sb.append(" WINDOW_ID");
            // ORDER BY and LIMIT are carried inside the WHERE text, because the condition is
            // appended verbatim and the builder adds no ordering of its own.
            sb.append(" LIKE").append(quoteLike(wId)).append(" COLLATE NOCASE order by CREATED_TS ");
            sb.append(" LIMIT ").append(limit);
            qb.where(new WhereCondition.StringCondition(sb.toString()));
            LazyList<MessageBean> ll = qb.listLazy();
            ArrayList<MessageBean> messageBeans = null;
            if (ll != null) {
                // Copied out of the lazy list before the clear, so the result no longer depends on
                // the session.
                messageBeans = new ArrayList<>(ll);
            }
            daoSession.clear();
            // With no match, one unsaved groupchat bean is returned. It carries the full window
            // id, a new UUID and the current time, so a successful call never gives an empty list.
            if (messageBeans == null || messageBeans.size() == 0) {
                MessageBean mb = new MessageBean();
                mb.setTo(startWindowId);
                mb.setType("groupchat");
                mb.setLang(Utils.getLanguage());
                mb.setBody("test message");
                mb.setMsgId(UUID.randomUUID().toString());
                mb.setWindowId(windowId);
                mb.setFrom(startWindowId);
                mb.setCreatedTs(System.currentTimeMillis());
                if (messageBeans == null) {
                    messageBeans = new ArrayList<>();
                }
                messageBeans.add(mb);
            }
            return messageBeans;
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Exact, case-insensitive window match. For the type groupalert, in any case, the id gets the
     * -groupalert suffix, so g1 becomes g1-groupalert. Returns at most limit rows, oldest first,
     * or null for an empty id or on error.
     */
    public synchronized ArrayList<MessageBean> getMessagesByWindowType(String windowId, int limit, String windowType) {

        if (TextUtils.isEmpty(windowId))
            return null;

        try {
            ensureOpen();
            QueryBuilder<MessageBean> qb = daoSession.getMessageDao().queryBuilder();
            StringBuilder sb = new StringBuilder();

            if (!TextUtils.isEmpty(windowType) && windowType.equalsIgnoreCase("groupalert")) {
                sb.append("WINDOW_ID =");
                sb.append(quoteValue(windowId + "-groupalert")).append(" COLLATE NOCASE order by CREATED_TS");
                sb.append(" LIMIT ").append(limit);
            } else {
                sb.append("WINDOW_ID =");
                sb.append(quoteValue(windowId)).append(" COLLATE NOCASE order by CREATED_TS ");
                sb.append(" LIMIT ").append(limit);

            }
            qb.where(new WhereCondition.StringCondition(sb.toString()));
            LazyList<MessageBean> ll = qb.listLazy();
            ArrayList<MessageBean> messageBeans = null;
            if (ll != null) {
                messageBeans = new ArrayList<>(ll);
            }
            daoSession.clear();
            return messageBeans;
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * All messages of a window, oldest first. LIKE without wildcards compares the whole value,
     * ignoring ASCII case in SQLite, but % or _ inside the id still act as wildcards.
     */
    public synchronized ArrayList<MessageBean> getMessagesForWindow(String windowId) {
        if (TextUtils.isEmpty(windowId))
            return null;
        try {
            ensureOpen();
            QueryBuilder<MessageBean> qb = daoSession.getMessageDao().queryBuilder();
            StringBuilder sb = new StringBuilder();
            sb.append("WINDOW_ID");
            sb.append(" LIKE (" + quoteValue(windowId) + ") order by CREATED_TS");
            qb.where(new WhereCondition.StringCondition(sb.toString()));
            LazyList<MessageBean> ll = qb.listLazy();
            ArrayList<MessageBean> messageBeans = null;
            if (ll != null) {
                messageBeans = new ArrayList<>(ll);
            }
            daoSession.clear();
            return messageBeans;
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Type-1 MUC records whose ROOM_JID starts with the given text, since the pattern has only a
     * trailing %, oldest first. The room id is escaped for single quotes only, so LIKE wildcards
     * in it still apply.
     */
    public synchronized ArrayList<MUCInfo> getMucInfosByRoom(String roomJid) {
        if (TextUtils.isEmpty(roomJid)) {
            return null;
        }
        try {
            ensureOpen();
            QueryBuilder<MUCInfo> queryBuilder = daoSession.getMUCInfoDao().queryBuilder();
            StringBuilder builder = new StringBuilder();
            builder.append("ROOM_JID LIKE '");
            builder.append(escapeSingleQuotes(roomJid));
            builder.append("%'");
            builder.append(" AND ");
            builder.append(" MUC_INFO_TYPE = 1");
            builder.append(" order by CREATED_TS");
            queryBuilder.where(new WhereCondition.StringCondition(builder.toString()));
            LazyList<MUCInfo> list = queryBuilder.listLazy();
            ArrayList<MUCInfo> mucInfos = null;
            if (list != null) {
                mucInfos = new ArrayList<>(list);
            }
            daoSession.clear();
            return mucInfos;
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Matches CONTACT_ID ignoring case or USER_ID exactly, and when several rows match the first
     * one wins. A null id becomes the empty quoted value through quoteValue.
     */
    public ContactRecord findContact(String contactId) {
        try {
            ensureOpen();
            QueryBuilder<ContactRecord> qb = daoSession.getContactDao().queryBuilder();
            StringBuilder sb1 = new StringBuilder();
            sb1.append(ContactDao.Properties.ContactId.columnName);
            sb1.append("=").append(quoteValue(contactId)).append(" COLLATE NOCASE");
            StringBuilder sb2 = new StringBuilder();
            sb2.append(ContactDao.Properties.UserId.columnName);
            sb2.append("=").append(quoteValue(contactId));
            qb.whereOr(new WhereCondition.StringCondition(sb1.toString()), new WhereCondition.StringCondition(sb2.toString()));
            List<ContactRecord> res = qb.list();
            ContactRecord c = null;
            if (res != null && res.size() > 0) {
                c = res.get(0);
                // The related getters are called so numbers, details and address are loaded onto
                // the contact before the session is cleared.
                refreshContact(c);
            }
            daoSession.clear();
            return c;
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Finds a contact through its CONTACT_NUMBER rows. A non-SIP number matches as a substring of
     * ADDRESS, so 555 matches +1 555 0100; a SIP address must be equal. Only SQLiteException is
     * caught here, and other runtime errors reach the caller.
     */
    public ContactRecord findContactByNumber(String number, boolean isSip) {
        try {
            ensureOpen();
            QueryBuilder<ContactRecord> qb = daoSession.getContactDao().queryBuilder();
            StringBuilder sb1 = new StringBuilder();
            sb1.append(ContactDao.Properties.ContactId.columnName);
            sb1.append(" COLLATE NOCASE IN (select CONTACT_ID from CONTACT_NUMBER where ADDRESS");
            if (!isSip) {
                sb1.append(" LIKE '%").append(escapeSingleQuotes(number)).append("%')");
            } else {
                sb1.append(" = '").append(escapeSingleQuotes(number)).append("')");
            }
            qb.where(new WhereCondition.StringCondition(sb1.toString()));
            List<ContactRecord> res = qb.list();
            ContactRecord c = null;
            if (res != null && res.size() > 0) {
                c = res.get(0);
                refreshContact(c);
            }
            daoSession.clear();
            return c;
        } catch (SQLiteException e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Joins through VCARD. CONF_CALL must end with the given text, because the pattern has only a
     * leading %: 123 matches x123 but not 1234.
     */
    public ContactRecord findContactByVCard(String vCard) {
        try {
            ensureOpen();
            QueryBuilder<ContactRecord> qb = daoSession.getContactDao().queryBuilder();
            StringBuilder sb1 = new StringBuilder();
            sb1.append(ContactDao.Properties.ContactId.columnName);
            sb1.append(" COLLATE NOCASE IN (");
            sb1.append("select CONTACT_ID from VCARD where CONF_CALL LIKE '%").append(escapeSingleQuotes(vCard)).append("')");

            qb.where(new WhereCondition.StringCondition(sb1.toString()));
            List<ContactRecord> res = qb.list();
            ContactRecord c = null;
            if (res != null && res.size() > 0) {
                c = res.get(0);
                refreshContact(c);
            }
            daoSession.clear();
            return c;
        } catch (SQLiteException e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        }
        return null;

    }

    // Touches the related numbers, details and address of the contact
    private void refreshContact(ContactRecord c) {
        if (c != null) {
            c.getNumbers();
            c.getDetails();
            c.getAddress();
        }
    }

    /**
     * Replaces the contact's group memberships. Every GROUP_MEMBER row for its private id is
     * deleted, then one row per group is inserted in a single transaction, so an empty group list
     * leaves the contact in no group.
     */
    public void replaceGroupMembers(ContactRecord contactBean, List<Group> groups) {
        try {
            ensureOpen();
            String columnName = GroupMemberDao.Properties.ContactId.columnName;
            String columnValue = contactBean.getPrivateId();
            // A raw delete removes the rows whatever the session has cached.
            String sql = "DELETE from GROUP_MEMBER where " + columnName + " = \"" + escapeDoubleQuotes(columnValue) + "\"";
            daoMaster.getDatabase().execSQL(sql);
            AppLog.logDebug(LOG_TAG, "SyncIssue::deleting the groups members if the privateId already exists.");
            List<GroupMember> groupMember = new ArrayList<GroupMember>();
            for (Group group : groups) {
                GroupMember member = new GroupMember();
                member.setContactId(contactBean.getPrivateId());
                member.setGroupId(group.getId());
                groupMember.add(member);
            }
            AppLog.logDebug(LOG_TAG, "SyncIssue::updating the groups");
            daoSession.getGroupMemberDao().insertInTx(groupMember);
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
    }

    /**
     * Single vCard lookup by contact id, ignoring case, using the same IN form as the batch
     * request with a one-item list.
     */
    public VCardBean getVCard(String contactId) {
        if (TextUtils.isEmpty(contactId))
            return null;

        try {
            ensureOpen();
            QueryBuilder<VCardBean> qb = daoSession.getVCardDao().queryBuilder();
            List<String> vCards = new ArrayList<>();
            vCards.add(contactId);
            StringBuilder sb = new StringBuilder();
            sb.append(VCardDao.Properties.ContactId.columnName);
            sb.append(" COLLATE NOCASE IN (").append(joinQuoted(vCards)).append(")");
            List<VCardBean> items = qb.where(new WhereCondition.StringCondition(sb.toString())).list();
            if (items != null && items.size() > 0) {
                return items.get(0);
            }
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
        return null;
    }

    // Builds a vCards request with the stored timestamp of each jid
    public VCardsRequest getVCardsRequest(List<String> vCardJids) {
        // Null or empty input returns null, which also keeps joinQuoted from receiving an empty
        // list.
        if (vCardJids == null || vCardJids.size() <= 0)
            return null;

        try {
            ensureOpen();
            QueryBuilder<VCardBean> qb = daoSession.getVCardDao().queryBuilder();
            StringBuilder sb = new StringBuilder();
            sb.append(VCardDao.Properties.ContactId.columnName);
            sb.append(" COLLATE NOCASE IN (").append(joinQuoted(vCardJids)).append(")");
            // One query fetches every stored vCard for the jids, and each jid is then matched in
            // memory.
            List<VCardBean> items = qb.where(new WhereCondition.StringCondition(sb.toString())).list();
            VCardsRequest request = new VCardsRequest();
            List<VCardsRequest.VCard> vCardsCommands = new ArrayList<VCardsRequest.VCard>();

            for (String vCardJid : vCardJids) {
                VCardsRequest.VCard vCard = new VCardsRequest.VCard();
                vCard.setJid(vCardJid);
                Long replaceTs = null;
                if (items != null) {
                    VCardBean dummyBean = new VCardBean();
                    dummyBean.setContactId(vCardJid);
                    // The match uses indexOf with a bean that carries only the jid, so it depends
                    // on how VCardBean defines equality.
                    int index = items.indexOf(dummyBean);
                    if (index != -1) {
                        replaceTs = items.get(index).getTs();
                    }
                }
                // A jid with no stored vCard, or with a stored one lacking a timestamp, is sent
                // with ts 0.
                if (replaceTs == null) {
                    replaceTs = 0L;
                }
                vCard.setTs(String.valueOf(replaceTs));
                vCardsCommands.add(vCard);
            }
            request.setVcards(vCardsCommands);
            return request;
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }

        return null;
    }

    /**
     * Deletes one vCard by contact id, ignoring case; errors are logged.
     */
    public void deleteVCard(String contactId) {
        try {
            AppLog.logDebug(LOG_TAG, "delete VCard " + contactId);
            ensureOpen();
            String sql = "DELETE FROM VCARD WHERE " + VCardDao.Properties.ContactId.columnName + " = '" + escapeSingleQuotes(contactId) + "' COLLATE NOCASE;";
            daoSession.getDatabase().execSQL(sql);
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
    }

    /**
     * Removes VCARD through the DAO's dropTable on the session database instead of deleting rows.
     */
    public void deleteAllVCards() {
        try {
            AppLog.logDebug(LOG_TAG, "delete all VCard");
            ensureOpen();
            daoSession.getVCardDao();
            VCardDao.dropTable(getDaoDatabase());
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
    }

    /**
     * Returns one message per conversation window, newest first. A window qualifies when the text
     * occurs in a message's body, to, from or participant, or when a contact matching the text is
     * a group member of that window or its participant.
     */
    public synchronized ArrayList<MessageBean> searchMessages(String searchText) {
        ArrayList<MessageBean> messageBeans = null;
        try {
            ensureOpen();
            QueryBuilder<MessageBean> qb = daoSession.getMessageDao().queryBuilder();
            // Only double quotes are doubled, because every pattern below is a double-quoted
            // token. A null search text is appended as the word null.
            String text = searchText != null ? searchText.replace("\"", "\"\"") : null;
            StringBuilder sb = new StringBuilder();

            sb.append("BODY LIKE \"%").append(text).append("%\" ");
            // TO and FROM are bracketed because they are SQL keywords.
            sb.append("OR [TO] LIKE \"%").append(text).append("%\" ");
            sb.append("OR [FROM] LIKE \"%").append(text).append("%\" ");
            sb.append("OR PARTICIPANT LIKE \"%").append(text).append("%\" ");

            StringBuilder msgSb = new StringBuilder();
            msgSb.append("MSG_ID IN (");
            // First branch: ids of messages whose own fields contain the text.
            msgSb.append("select MSG_ID from (select *");
            msgSb.append(" from MESSAGE where ").append(sb).append("))");

            // Now do contact search
            sb = new StringBuilder();
            sb.append("FIRSTNAME LIKE \"%").append(text).append("%\" ");
            sb.append("OR LASTNAME LIKE \"%").append(text).append("%\" ");
            sb.append("OR DISPLAY_NAME LIKE \"%").append(text).append("%\" ");
            // Add the full name in display order
            if (Utils.displayFirstNameFirst) {
                // With first name Ann and last name Lee, the concatenation is Ann Lee in this
                // branch and Lee, Ann in the other.
                sb.append("OR (FIRSTNAME||' '||LASTNAME)");
                sb.append(" LIKE \"%").append(text).append("%\" ");
            } else {
                sb.append("OR (LASTNAME||', '||FIRSTNAME)");
                sb.append(" LIKE \"%").append(text).append("%\" ");
            }

            // Now do the group search
            StringBuilder groupSb = new StringBuilder();
            // Second branch: windows of group conversations that have a member whose contact row
            // matches the name text.
            groupSb.append("WINDOW_ID COLLATE NOCASE IN ");
            groupSb.append("(select CONV_ID");
            groupSb.append(" from (select * from GROUP_MSG_MEMBER where MEMBER_ID");
            groupSb.append(" IN (select CONTACT_ID");
            groupSb.append(" from CONTACT where ").append(sb).append(")))");

            //Now do the participant search in message table
            StringBuilder partsb = new StringBuilder();
            // Third branch: messages whose participant is the id of a matching contact.
            partsb.append("PARTICIPANT");
            partsb.append(" in (select CONTACT_ID");
            partsb.append(" from CONTACT where ").append(sb).append(")");

            msgSb.append(" OR ").append(groupSb).append(" OR ").append(partsb);
            // GROUP BY and ORDER BY are carried inside the WHERE text. Grouping ignores case, so
            // windows that differ only in case collapse into one result.
            msgSb.append(" group by WINDOW_ID COLLATE NOCASE ");
            msgSb.append("order by CREATED_TS DESC");
            qb.where(new WhereCondition.StringCondition(msgSb.toString()));
            qb.distinct();
            LazyList<MessageBean> lazyList = qb.listLazy();

            if (lazyList != null) {
                messageBeans = new ArrayList<>(lazyList);
                List<String> roomJids = MUCManager.getInstance().getActiveRoomIds();
                // Group chats in rooms that MUCManager reports as active get view type 2; other
                // results keep their stored type.
                if (roomJids != null && roomJids.size() > 0) {
                    for (MessageBean messageBean : messageBeans) {
                        if (messageBean.getType().equalsIgnoreCase("groupchat")) {
                            if (roomJids.contains(messageBean.getWindowId())) {
                                messageBean.setMessageViewType(2);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
            return null;
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
        return messageBeans;
    }

    /**
     * Builds the conversation list: active rooms first, then the other conversations newest first,
     * with the latest type-1 MUC record attached where it is newer than the message. It runs under
     * the instance lock, and the nested calls take the same reentrant lock, so the three reads see
     * one state.
     */
    public List<MessageBean> getLatestMessages() {
        synchronized (this) {
            List<String> roomList = MUCManager.getInstance().getActiveRoomIds();
            List<MessageBean> msgList = getConversations();
            List<MUCInfo> mucInfos = getMucInfos(null);
            List<String> changedRooms = new ArrayList<>();
            if (roomList != null) {
                List<MessageBean> messageBeans = new ArrayList<MessageBean>();
                // A room is covered by a groupchat conversation whose window id equals it,
                // ignoring case, or is a prefix of it. For example, room r1-myroom-abc is covered
                // by window r1.
                for (String roomJid : roomList) {
                    boolean isFound = false;
                    for (MessageBean messageBean : msgList) {
                        if (messageBean.getType().equalsIgnoreCase("groupchat")) {
                            if (roomJid.startsWith(messageBean.getWindowId()) || roomJid.equalsIgnoreCase(messageBean.getWindowId())) {
                                messageBean.setMessageViewType(2);
                                messageBeans.add(messageBean);
                                isFound = true;
                                break;
                            }

                        }
                    }
                    // Rooms without a conversation are collected and shown through a synthetic
                    // entry built from their MUC record.
                    if (!isFound) {
                        changedRooms.add(roomJid);
                    }
                }
                if (changedRooms.size() > 0) {
                    List<MUCInfo> changedInfos = getMucInfos(changedRooms);
                    for (MUCInfo mucInfo : changedInfos) {
                        MessageBean mb = new MessageBean();
                        // Synthetic entries use the resolved room name as to and from, the join
                        // text as body and the current time, and they are not saved.
                        mb.setTo(MUCManager.getInstance().resolveRoomName(mucInfo.getRoomJid()));
                        mb.setType("groupchat");
                        mb.setLang(Utils.getLanguage());
                        mb.setBody(MUCManager.getInstance().getJoinMessage(mucInfo));
                        mb.setMsgId(UUID.randomUUID().toString());
                        mb.setMessageViewType(2);
                        mb.setWindowId(mucInfo.getRoomJid());
                        mb.setFrom(MUCManager.getInstance().resolveRoomName(mucInfo.getRoomJid()));
                        mb.setCreatedTs(System.currentTimeMillis());
                        mb.setMsgStatus(2);
                        // the bean was not loaded from the database, so attach the session
                        mb.__setDaoSession(daoSession);
                        messageBeans.add(mb);
                    }
                }

                // Removing before re-adding at index 0 moves existing room conversations to the
                // top instead of listing them twice.
                msgList.removeAll(messageBeans);
                msgList.addAll(0, messageBeans); // Adding to top

            }

            // Inject MUCInfo into MSG info
            for (MUCInfo mucInfo : mucInfos) {
                // A MUC record is attached to a message of its room, or one whose window id is a
                // prefix of the room, when the record's timestamp is later than the message's.
                // With several such records, the last one in list order stays set.
                for (MessageBean mb : msgList) {
                    if (((mb.getType().equalsIgnoreCase("groupchat") && mb.getWindowId().equalsIgnoreCase(mucInfo.getRoomJid())) ||
                            mucInfo.getRoomJid().startsWith(mb.getWindowId())) &&
                            mucInfo.getTimeStamp() > mb.getTimeStamp()) {
                        mb.setMUCInfo(mucInfo);
                    }
                }
            }
            return msgList;
        }
    }

    /**
     * One message id per window, with windows compared ignoring case, and results ordered by
     * CREATED_TS newest first. Returns null on error.
     */
    public synchronized List<MessageBean> getConversations() {
        try {
            ensureOpen();
            QueryBuilder<MessageBean> qb = daoSession.getMessageDao().queryBuilder();
            StringBuilder sb = new StringBuilder();
            sb.append("MSG_ID IN (");
            sb.append("select MSG_ID from (select *from MESSAGE order by CREATED_TS)");
            sb.append(" group by WINDOW_ID COLLATE NOCASE");
            sb.append(") order by CREATED_TS DESC");

            qb.where(new WhereCondition.StringCondition(sb.toString()));
            return qb.list();
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
        return null;
    }

    /**
     * Comma-joins the quoteValue forms, so a and b give "a","b". The list must hold at least one
     * item; with none, removing the trailing comma has no character to delete and throws.
     */
    private String joinQuoted(List<String> items) {
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            sb.append(quoteValue(item)).append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * One type-1 record per room, picked by PN_ID from the room grouping, newest first. A
     * non-empty room list limits the result to those rooms, while null or empty means all rooms.
     */
    public synchronized List<MUCInfo> getMucInfos(List<String> rooms) {
        try {
            ensureOpen();
            QueryBuilder<MUCInfo> qb = daoSession.getMUCInfoDao().queryBuilder();
            StringBuilder sb = new StringBuilder();

            if (rooms != null && rooms.size() > 0) {
                sb.append("PN_ID IN ");
                sb.append("(select PN_ID from (select ROOM_JID,PN_ID");
                sb.append(" from MUCInfo where MUC_INFO_TYPE = 1 ");
                sb.append(" AND ROOM_JID IN (").append(joinQuoted(rooms)).append(") ");
            } else {
                sb.append("PN_ID IN ");
                sb.append("(select PN_ID from (select ROOM_JID,PN_ID");
                sb.append(" from MUCInfo where MUC_INFO_TYPE = 1 ");
            }
            sb.append(" order by CREATED_TS");
            sb.append(")");
            sb.append("group by ROOM_JID )order by ");
            sb.append("CREATED_TS DESC ");

            qb.where(new WhereCondition.StringCondition(sb.toString()));
            return qb.list();
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
        return null;
    }

    /**
     * UNION merges the participant, group member and contact IM ids and removes duplicates, and
     * empty values are skipped. Returns null on error, otherwise a possibly empty list.
     */
    public List<String> getAllJids() {
        List<String> jids = new ArrayList<>();
        Cursor c = null;
        try {
            ensureOpen();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT participant FROM message union ");
            sb.append("select member_id from group_msg_member union ");
            sb.append("select imp_id from contact");
            c = daoMaster.getDatabase().rawQuery(sb.toString(), null);
            while (c.moveToNext()) {
                String jid = c.getString(0);
                if (!TextUtils.isEmpty(jid))
                    jids.add(jid);
            }
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return jids;
    }

    /**
     * Entry point for non-group saves through saveMessagesBulk.
     */
    public void saveMessages(final List<MessageBean> messages, final List<MessageBean> deliveredMessages) {
        saveMessagesBulk(messages, deliveredMessages, false);
    }

    /**
     * Marks delivered messages with status 2 and writes new ones inside one async transaction, and
     * the caller blocks until that transaction finishes. ensureOpen sits outside any try, so a
     * flagged-corruption failure reaches the caller.
     */
    public synchronized void saveMessagesBulk(final List<MessageBean> messages, final List<MessageBean> deliveredMessages, final boolean isMucOrGroup) {

        long savedTime = PreferenceUtil.readLong();
        ensureOpen();
        asyncSession.runInTx(new Runnable() {
            @Override
            public void run() {
                try {
                    if (deliveredMessages != null && deliveredMessages.size() > 0) {
                        StringBuilder sql = new StringBuilder();
                        String tableName = "MESSAGE";
                        // One UPDATE with an IN list of single-quoted ids: ids m1 and m2 give in
                        // ('m1','m2'), with the last comma removed before the list is closed.
                        sql.append("UPDATE ").append(tableName).append(" SET ").append(MessageDao.Properties.MsgStatus.columnName).append("=").append(2)
                                .append(" where ").append(MessageDao.Properties.MsgId.columnName).append(" in (");
                        for (MessageBean message : deliveredMessages) {
                            sql.append("'");
                            sql.append(escapeSingleQuotes(message.getMsgId()));
                            sql.append("',");
                        }
                        sql.deleteCharAt(sql.length() - 1);
                        sql.append(");");
                        daoMaster.getDatabase().execSQL(sql.toString());
                        daoSession.clear();
                    }
                    if (messages != null && messages.size() > 0) {
                        // New messages are inserted by key, replacing existing rows with the same
                        // key, as a further operation queued on the async session.
                        ensureOpen();
                        asyncSession.insertOrReplaceInTx(MessageBean.class, messages);
                    }
                } catch (Exception e) {
                    AppLog.logException(LOG_TAG, e.getMessage(), e);
                } finally {
                    if (daoSession != null) {
                        daoSession.clear();
                    }
                }
            }

        }).waitForCompletion();
        AppLog.logDebug(LOG_TAG, "Inserted bulk messages");
    }

    /**
     * Writes a contact and replaces its related rows. mergeContact first settles the type against
     * any stored row, and then the contact row is inserted or replaced.
     */
    public void saveContact(ContactRecord contactBean) {
        try {
            contactBean = mergeContact(contactBean);
            ensureOpen();
            daoSession.insertOrReplace(contactBean);
            if (contactBean.getDetails() != null) {
                String tableName = "CONTACT_DETAILS";
                StringBuilder condition = new StringBuilder();
                // Related rows are keyed by the contact's IM id, compared ignoring case. Old rows
                // are deleted first so the new ones fully replace them.
                condition.append(ContactDetailsDao.Properties.ContactId.columnName).append("=\"").append(escapeDoubleQuotes(contactBean.getImpId())).append("\"");
                condition.append(" COLLATE NOCASE");
                String sqlDelete = "delete from " + tableName + " where " + condition.toString();
                daoDatabase.execSQL(sqlDelete);
                daoSession.insertOrReplace(contactBean.getDetails());
            }
            if (contactBean.getAddress() != null) {
                String tableName = "CONTACT_ADDRESS";
                StringBuilder condition = new StringBuilder();
                condition.append(ContactAddressDao.Properties.ContactId.columnName).append("=\"").append(escapeDoubleQuotes(contactBean.getImpId())).append("\"");
                condition.append(" COLLATE NOCASE");
                String sqlDelete = "delete from " + tableName + " where " + condition.toString();
                daoDatabase.execSQL(sqlDelete);
                daoSession.insertOrReplace(contactBean.getAddress());
            }
            // Numbers are deleted even when the contact carries none, so a contact without numbers
            // ends with none stored.
            String tableName = "CONTACT_NUMBER";
            StringBuilder condition = new StringBuilder();
            condition.append(" where ");
            condition.append(ContactNumberDao.Properties.ContactId.columnName).append("=\"").append(escapeDoubleQuotes(contactBean.getImpId())).append("\"");
            condition.append(" COLLATE NOCASE");
            String sqlDelete = "delete from " + tableName + condition.toString();
            daoDatabase.execSQL(sqlDelete);
            if (contactBean.getNumbers() != null) {
                List<ContactNumber> numbers = contactBean.getNumbers();
                // Entries with a null number are dropped from the contact's own list before the
                // insert. The iterator branch covers API levels below 24, where removeIf does not
                // exist.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    numbers.removeIf(number -> number.getNumber() == null);
                } else {
                    for (Iterator<ContactNumber> iterator = numbers.iterator(); iterator.hasNext(); ) {
                        if (null == iterator.next().getNumber())
                            iterator.remove();
                    }
                }
                daoSession.getContactNumberDao().insertOrReplaceInTx(numbers);
            }
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, "SyncIssue::insertOrUpdate Contact Id " + contactBean.getContactId() + "\t Private Id " + contactBean.getPrivateId(), e);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
    }

    /**
     * The contact id is set from the jid so VCARD lookups by CONTACT_ID find the record. Returns
     * the queued operation without waiting, and callers can wait on it.
     */
    public AsyncOperation saveVCard(VCardBean vCard) {
        vCard.setContactId(vCard.getJid());
        ensureOpen();
        return asyncSession.insertOrReplace(vCard);
    }

    /**
     * Inserts or replaces favorite rows in one transaction and waits for it; null or empty input
     * does nothing.
     */
    public void saveLists(List<FavoriteRecord> favorites) {
        try {
            if (favorites != null && favorites.size() > 0) {
                ensureOpen();
                FavoriteRecord[] items = new FavoriteRecord[favorites.size()];
                items = favorites.toArray(items);
                asyncSession.insertOrReplaceInTx(FavoriteRecord.class, items).waitForCompletion();
            }
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
    }

    /**
     * Replaces the whole call history: existing logs are removed first, then the new set is
     * written in one transaction and awaited.
     */
    public void saveCallLogs(List<CallLogInfo> callLogInfos) {
        try {
            deleteAllCallLogs();
            ensureOpen();

            List<CallLog> callLogs = new ArrayList<>();
            for (CallLogInfo callLogInfo : callLogInfos) {
                // A missing time is stored as 0 ms.
                long timeInMillis = 0L;
                if (callLogInfo.getTime() != null) {
                    timeInMillis = callLogInfo.getTime().getTime();
                }
                CallLog callLog = new CallLog(callLogInfo.getCallLogId(), callLogInfo.getCountryCode(),
                        callLogInfo.getPhoneNumber(), callLogInfo.getName(),
                        callLogInfo.getCallType(), callLogInfo.getCallSubtype(), callLogInfo.getDialedNumber(),
                        callLogInfo.getCalledNumber(), callLogInfo.getUserId(),
                        callLogInfo.getImpId(), callLogInfo.getConferenceId(), timeInMillis,
                        callLogInfo.getStartTime(), callLogInfo.getAnswerTime(), callLogInfo.getReleaseTime(),
                        callLogInfo.getServiceName(), callLogInfo.getRedirectReason(),
                        callLogInfo.getExtension(), callLogInfo.getCallId(), callLogInfo.getDirection(), callLogInfo.isMissed());
                callLogs.add(callLog);
            }
            asyncSession.insertOrReplaceInTx(CallLog.class, callLogs).waitForCompletion();
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
    }

    public void deleteAllCallLogs() {
        try {
            AppLog.logDebug(LOG_TAG, "delete all callLog history");
            ensureOpen();
            daoSession.getCallLogDao();
            CallLogDao.dropTable(getDaoDatabase());
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
    }

    public List<CallLog> getCallLogs() {
        try {
            AppLog.logDebug(LOG_TAG, "get callLog");
            ensureOpen();
            CallLogDao d = daoSession.getCallLogDao();
            QueryBuilder<CallLog> builder = d.queryBuilder();
            return builder.listLazy();
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
        return null;
    }

    /**
     * Purges expired records before storing the new batch. Entries are written by key with
     * replace, in one awaited transaction.
     */
    public void saveMucInfos(List<MUCBaseInfo> baseInfoList) {
        try {
            if (baseInfoList != null && baseInfoList.size() > 0) {
                deleteExpiredMucInfos();
                ensureOpen();
                List<MUCInfo> infoList = new ArrayList<>();
                for (MUCBaseInfo mucBaseInfo : baseInfoList) {
                    MUCInfo mucInfo = new MUCInfo(mucBaseInfo.getRoomJid(),
                            mucBaseInfo.getMucInfoType(),
                            mucBaseInfo.getParticipantNick(),
                            mucBaseInfo.getFirstName(),
                            mucBaseInfo.getLastName(),
                            mucBaseInfo.getRole(),
                            mucBaseInfo.getPhoneId(),
                            mucBaseInfo.getAction(),
                            mucBaseInfo.getPnId(),
                            mucBaseInfo.getGuestJID(),
                            mucBaseInfo.getTimeout(),
                            mucBaseInfo.getIqId(),
                            mucBaseInfo.getInviterJid(),
                            mucBaseInfo.getParticipants(),
                            mucBaseInfo.getCreatedTs(),
                            mucBaseInfo.getStatus(),
                            mucBaseInfo.getErrorCode(),
                            mucBaseInfo.getErrorType(),
                            mucBaseInfo.getMucKey());
                    infoList.add(mucInfo);
                }
                asyncSession.insertOrReplaceInTx(MUCInfo.class, infoList).waitForCompletion();
            }
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
    }

    /**
     * Bulk save. With isLocal, the previous local contacts are removed first. After the contact
     * rows, the number, details and address tables are emptied and refilled from this batch only,
     * so related rows of contacts outside the batch are not kept.
     */
    public void saveContacts(List<ContactRecord> contacts, boolean isLocal) {
        try {
            if (isLocal) {
                deleteLocalContacts();
            }
            if (contacts != null && contacts.size() > 0) {
                ensureOpen();
                asyncSession.insertOrReplaceInTx(ContactRecord.class, contacts).waitForCompletion();
                List<ContactNumber> numbers = new ArrayList<>();
                List<ContactDetails> details = new ArrayList<>();
                List<ContactAddress> addresses = new ArrayList<>();
                // Related rows are gathered from every contact before any table is emptied.
                for (ContactRecord contactBean : contacts) {
                    List<ContactNumber> phones = contactBean.getNumbers();
                    if (phones != null) {
                        numbers.addAll(phones);
                    }
                    ContactDetails detail = contactBean.getDetails();
                    if (detail != null) {
                        details.add(detail);
                    }
                    ContactAddress address = contactBean.getAddress();
                    if (address != null) {
                        addresses.add(address);
                    }
                }
                deleteAllOfType(ContactNumber.class);
                deleteAllOfType(ContactDetails.class);
                deleteAllOfType(ContactAddress.class);
                asyncSession.insertOrReplaceInTx(ContactNumber.class, numbers).waitForCompletion();
                asyncSession.insertOrReplaceInTx(ContactDetails.class, details).waitForCompletion();
                asyncSession.insertOrReplaceInTx(ContactAddress.class, addresses).waitForCompletion();
            }
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
    }

    /**
     * Empties the table of the given entity class through its DAO. It does not open the database,
     * so a session must already exist.
     */
    public void deleteAllOfType(Class<?> cls) {
        AbstractDao<?, ?> dao = daoSession.getDao(cls);
        if (dao != null) {
            dao.deleteAll();
        }
    }

    /**
     * Writes the group by key, then adds its members with plain insert rather than replace, so a
     * member row that clashes with a stored row fails and the error is logged. It uses the current
     * session without opening it.
     */
    public void saveGroup(Group groupBean) {
        try {
            daoSession.getGroupDao().insertOrReplace(groupBean);
            if (groupBean.getMembers() != null) {
                daoSession.getGroupMemberDao().insertInTx(groupBean.getMembers());
            }
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
    }

    /**
     * Lists the ids of messages in the window, ignoring case, whose status is 4. A null window or
     * an error gives a request with an empty list rather than null.
     */
    public MessageListRequest getMessageListRequest(String windowId) {
        List<MessageListRequest.MessageId> messageIds = new ArrayList<>();
        if (windowId != null) {
            try {
                ensureOpen();
                StringBuilder sb = new StringBuilder();
                sb.append("SELECT ").append(MessageDao.Properties.MsgId.columnName);
                sb.append(" FROM MESSAGE WHERE ").append(MessageDao.Properties.WindowId.columnName);
                sb.append(" = \"").append(escapeDoubleQuotes(windowId)).append("\" COLLATE NOCASE AND ").append(MessageDao.Properties.MsgStatus.columnName);
                sb.append(" = 4");
                Cursor c = daoMaster.getDatabase().rawQuery(sb.toString(), null);
                while (c.moveToNext()) {
                    MessageListRequest.MessageId messageId = new MessageListRequest.MessageId(c.getString(0));
                    messageIds.add(messageId);
                }
                c.close();
            } catch (Exception e) {
                AppLog.logException(LOG_TAG, e.getMessage(), e);
            }
        }
        MessageListRequest listRequest = new MessageListRequest();
        listRequest.setMessages(messageIds);
        return listRequest;
    }

    /**
     * Sets status 2 on the message, then on every message of its window through
     * markConversationRead, and notifies observers with the status-update URI. If an earlier step
     * throws, the notification is skipped.
     */
    public void markMessageRead(String messageId) {
        try {
            ensureOpen();
            StringBuilder sb = new StringBuilder();
            sb.append("UPDATE MESSAGE SET ").append(MessageDao.Properties.MsgStatus.columnName.toString());
            sb.append("=2");
            sb.append(" where ").append(MessageDao.Properties.MsgId.columnName);
            sb.append("=\"").append(escapeDoubleQuotes(messageId)).append("\"");
            daoMaster.getDatabase().execSQL(sb.toString());
            daoSession.clear();
            markConversationRead(messageId);
            dispatchChange(false, Uri.parse(context.getString(R.string.messagestatusupdate)));
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * One UPDATE with a subquery: the message's window is looked up, and every message whose
     * window matches it, ignoring case, gets status 2. An unknown id matches no window and changes
     * nothing.
     */
    public void markConversationRead(String messageId) {
        try {
            ensureOpen();
            StringBuilder sb = new StringBuilder();
            String status = MessageDao.Properties.MsgStatus.columnName.toString();
            sb.append("SELECT ").append(MessageDao.Properties.WindowId.columnName).append(" FROM MESSAGE WHERE ").append(MessageDao.Properties.MsgId.columnName);
            sb.append("=\"").append(escapeDoubleQuotes(messageId)).append("\"");
            StringBuilder sb2 = new StringBuilder();
            sb2.append("UPDATE MESSAGE SET ").append(status);
            sb2.append("=2");
            sb2.append(" where ").append(MessageDao.Properties.WindowId.columnName).append(" COLLATE NOCASE ").append("IN (");
            sb2.append(sb).append(")");
            daoMaster.getDatabase().execSQL(sb2.toString());
            daoSession.clear();
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * With a null window id there is no WHERE clause, and every message gets the status.
     */
    public void updateMessageState(String windowId, int msgStatus) {
        try {
            ensureOpen();
            StringBuilder sb = new StringBuilder();
            sb.append("UPDATE MESSAGE SET ").append(MessageDao.Properties.MsgStatus.columnName.toString());
            sb.append("=").append(msgStatus);
            if (windowId != null) {
                sb.append(" where ").append(MessageDao.Properties.WindowId.columnName);
                sb.append("=\"").append(escapeDoubleQuotes(windowId)).append("\"").append(" COLLATE NOCASE");
            }
            daoMaster.getDatabase().execSQL(sb.toString());
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Searches contacts by nick, IM id, user id and names, excludes the logged-in user's own row,
     * and adds a number match when the text looks like a phone number. A null search text fails at
     * replace, is logged, and gives null.
     */
    public List<ContactRecord> searchContactsExcludingSelf(String searchText) {
        ArrayList<ContactRecord> contacts = null;
        try {
            UserProfileData profile = XsiSessionManager.getInstance().getUserProfileData();
            String selfCondition = null;
            // The self filter is built from whichever of the profile's IM id and user id are
            // present; with neither, nothing is excluded.
            if (profile != null) {
                if (!TextUtils.isEmpty(profile.getImpId())) {
                    selfCondition = ContactDao.Properties.ImpId.columnName + " IS \"" + escapeDoubleQuotes(profile.getImpId()) + "\"";
                }
                if (!TextUtils.isEmpty(profile.getUserId())) {
                    selfCondition = (selfCondition != null ? selfCondition + "OR " : "")
                            + ContactDao.Properties.UserId.columnName + " IS \"" + escapeDoubleQuotes(profile.getUserId()) + "\"";
                }
            }
            ensureOpen();
            QueryBuilder<ContactRecord> qb = daoSession.getContactDao().queryBuilder();
            String text = searchText.replace("\"", "\"\"");
            StringBuilder sb = new StringBuilder();
            sb.append(ContactDao.Properties.NickName.columnName).append(" LIKE \"%").append(text).append("%\"");
            sb.append("OR ").append(ContactDao.Properties.ImpId.columnName).append(" LIKE \"%").append(text).append("%\"");
            sb.append("OR ").append(ContactDao.Properties.UserId.columnName).append(" LIKE \"%").append(text).append("%\"");
            // Only the first space splits the text: Ann Lee Smith gives the first part Ann and the
            // second part Lee Smith.
            int spaceIndex = text.indexOf(' ');
            if (spaceIndex != -1) {
                // Match both "first last" and "last first"
                String firstPart = text.substring(0, spaceIndex);
                String secondPart = text.substring(spaceIndex + 1);
                sb.append("OR (").append(ContactDao.Properties.FirstName.columnName).append(" LIKE \"%").append(firstPart).append("%\"");
                sb.append("AND ").append(ContactDao.Properties.LastName.columnName).append(" LIKE \"%").append(secondPart).append("%\")");
                sb.append("OR (").append(ContactDao.Properties.LastName.columnName).append(" LIKE \"%").append(firstPart).append("%\"");
                sb.append("AND ").append(ContactDao.Properties.FirstName.columnName).append(" LIKE \"%").append(secondPart).append("%\")");
            } else {
                sb.append("OR ").append(ContactDao.Properties.FirstName.columnName).append(" LIKE \"%").append(text).append("%\"");
                sb.append("OR ").append(ContactDao.Properties.LastName.columnName).append(" LIKE \"%").append(text).append("%\"");
            }
            // The name conditions are put in parentheses before AND NOT, so the self filter
            // applies to all of them.
            String condition = !TextUtils.isEmpty(selfCondition)
                    ? "(" + sb + ") AND NOT (" + selfCondition + ")"
                    : sb.toString();
            WhereCondition.StringCondition nameCondition = new WhereCondition.StringCondition(condition);
            // The number branch is joined with OR to the name condition, so the self filter
            // applies only to name matches. It uses the raw text with single quotes doubled.
            if (XsiRequestManager.isPhoneNumber(searchText)) {
                String numberCondition = ContactDao.Properties.ContactId.columnName
                        + " COLLATE NOCASE IN (select CONTACT_ID from CONTACT_NUMBER where ADDRESS LIKE '%"
                        + searchText.replace("'", "''") + "%')";
                qb.whereOr(nameCondition, new WhereCondition.StringCondition(numberCondition));
            } else {
                qb.where(nameCondition);
            }
            qb.distinct();
            LazyList<ContactRecord> ll = qb.listLazy();
            if (ll != null) {
                contacts = new ArrayList<>(ll);
            }
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
            return null;
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
        return contacts;
    }

    /**
     * Returns 50 contacts starting at row offset index, sorted by first or last name. The offset
     * counts rows, not pages, so index 50 gives rows 51 to 100. It does not open the database.
     */
    public List<ContactRecord> getContactsPage(int index) {
        try {
            QueryBuilder<ContactRecord> cQB = daoSession.getContactDao().queryBuilder();
            StringBuilder sb = new StringBuilder();
            sb.append(Utils.sortByFirstName ? ContactDao.Properties.FirstName.columnName : ContactDao.Properties.LastName.columnName);
            // With the synced flag, which defaults to true, the page covers types 1 and 2;
            // otherwise it covers types 0 and 2. The type filter is inserted in front of the ORDER
            // BY already built.
            if (PreferenceUtil.readBoolean("savedEnterpriseContactSynced", true)) {
                AppLog.logDebug(LOG_TAG, "get contacts in database for synced contacts ");
                sb.append(" ASC LIMIT 50 OFFSET ").append(index);
                sb.insert(0, ContactDao.Properties.ContactType.columnName + " = '1' OR " + ContactDao.Properties.ContactType.columnName + " = '2' ORDER BY ");
            } else {
                AppLog.logDebug(LOG_TAG, "get contacts in database for local contacts ");
                sb.append(" ASC LIMIT 50 OFFSET ").append(index);
                sb.insert(0, ContactDao.Properties.ContactType.columnName + " = '0' OR " + ContactDao.Properties.ContactType.columnName + " = '2' ORDER BY ");
            }
            List<ContactRecord> contacts = cQB.where(new WhereCondition.StringCondition(sb.toString())).list();
            return contacts;
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Counts rows with the same type filter as getContactsPage by reading them through a cursor.
     * Only SQLiteException is caught, and such a failure gives 0.
     */
    public int getContactCount() {
        try {
            ensureOpen();
            StringBuilder sb = new StringBuilder();
            if (PreferenceUtil.readBoolean("savedEnterpriseContactSynced", true)) {
                AppLog.logDebug(LOG_TAG, "get Count of contacts in database for synced contacts ");
                sb.append("SELECT * FROM CONTACT WHERE ").append(ContactDao.Properties.ContactType.columnName).append(" = '1' OR ").append(ContactDao.Properties.ContactType.columnName).append(" = '2' ;");
            } else {
                AppLog.logDebug(LOG_TAG, "get Count of contacts in database for local contacts ");
                sb.append("SELECT * FROM CONTACT WHERE ").append(ContactDao.Properties.ContactType.columnName).append(" = '0' OR ").append(ContactDao.Properties.ContactType.columnName).append(" = '2' ;");
            }
            Cursor c = daoSession.getDatabase().rawQuery(sb.toString(), null);
            int count = c.getCount();
            if (c != null) {
                c.close();
            }
            return count;
        } catch (SQLiteException e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        }
        return 0;
    }

    /**
     * Removes type-0 rows, then turns type-2 rows that have a private id into type 1. Type-2 rows
     * without a private id stay type 2.
     */
    public void deleteLocalContacts() {
        try {
            AppLog.logDebug(LOG_TAG, "delete contact storage ");
            ensureOpen();

            StringBuilder sb = new StringBuilder();
            sb.append("DELETE FROM CONTACT WHERE ").append(ContactDao.Properties.ContactType.columnName).append(" = '0';");
            daoSession.getDatabase().execSQL(sb.toString());

            sb = new StringBuilder();
            sb.append("UPDATE CONTACT SET ").append(ContactDao.Properties.ContactType.columnName).append(" = '1' WHERE ");
            sb.append(ContactDao.Properties.ContactType.columnName).append(" = '2' AND ").append(ContactDao.Properties.PrivateId.columnName).append(" IS NOT NULL;");
            daoSession.getDatabase().execSQL(sb.toString());

        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
    }

    /**
     * The order matters. Type-1 rows with a private id are first turned into type 0 so the
     * following delete of type 1 spares them, and then type 2 becomes 0. A type-1 row with a
     * private id ends as type 0, while one without is deleted.
     */
    public void deleteSyncedContacts() {
        try {
            AppLog.logDebug(LOG_TAG, "delete synced contacts ");
            ensureOpen();

            StringBuilder sb = new StringBuilder();
            sb.append("UPDATE CONTACT SET ").append(ContactDao.Properties.ContactType.columnName).append(" = '0' WHERE ");
            sb.append(ContactDao.Properties.ContactType.columnName).append(" = '1' AND ").append(ContactDao.Properties.PrivateId.columnName).append(" IS NOT NULL;");
            daoSession.getDatabase().execSQL(sb.toString());

            sb = new StringBuilder();
            AppLog.logDebug(LOG_TAG, "delete synced contacts ");
            sb.append("DELETE FROM CONTACT WHERE ").append(ContactDao.Properties.ContactType.columnName).append(" = '1';");
            daoSession.getDatabase().execSQL(sb.toString());

            sb = new StringBuilder();
            sb.append("UPDATE CONTACT SET ").append(ContactDao.Properties.ContactType.columnName).append(" = '0' WHERE ");
            sb.append(ContactDao.Properties.ContactType.columnName).append(" = '2';");
            daoSession.getDatabase().execSQL(sb.toString());

        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
    }

    // Contact types: 0 local, 1 synced, 2 both
    public ContactRecord mergeContact(ContactRecord contactBean) {
        // The stored row is looked up by IM id, or by user id when there is no IM id.
        String contactJid = contactBean.getImpId() != null ? contactBean.getImpId() : contactBean.getUserId();
        ContactRecord fromDb = findContact(contactJid);
        if (fromDb != null) {
            // An incoming type-1 contact with a private id, matching a stored row without one, is
            // treated as type 0 before the type table below is applied.
            if (contactBean.getPrivateId() != null && fromDb.getPrivateId() == null) {
                if (contactBean.getContactType() == 1) {
                    contactBean.setContactType(0);
                }
            }
            int dbType = fromDb.getContactType();
            int newType = contactBean.getContactType();
            // Stored 0 with incoming 1 or 2 gives 2, stored 1 with incoming 0 gives 2, and stored
            // 2 keeps the incoming type. For example, stored 0 and incoming 1 result in 2.
            switch (dbType) {
                case 0:
                    if (newType == 1 || newType == 2) {
                        newType = 2;
                    }
                    break;
                case 1:
                    if (newType == 0) {
                        newType = 2;
                    }
                    break;
                default:
                    break;
            }
            contactBean.setContactType(newType);
        }
        return contactBean;
    }

    /**
     * Returns those of the given IM ids that already have a contact row, compared exactly. An
     * empty list fails in joinQuoted and, after logging, gives an empty result.
     */
    public List<String> filterExistingJids(List<String> jids) {
        List<String> dbJidList = new ArrayList<String>();
        Cursor c = null;
        try {
            ensureOpen();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT ").append(ContactDao.Properties.ImpId.columnName);
            sb.append(" FROM CONTACT WHERE ");
            sb.append(ContactDao.Properties.ImpId.columnName).append(" IN (");
            sb.append(joinQuoted(jids)).append(");");
            c = daoSession.getDatabase().rawQuery(sb.toString(), null);
            while (c.moveToNext()) {
                String dbJid = c.getString(0);
                if (!TextUtils.isEmpty(dbJid))
                    dbJidList.add(dbJid);
            }
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
            if (daoSession != null) {
                daoSession.clear();
            }
        }
        return dbJidList;
    }

    /**
     * All groups, ascending by sort order, copied out before the session is cleared.
     */
    public List<Group> getGroups() {
        List<Group> groups = null;
        try {
            ensureOpen();
            QueryBuilder<Group> qb = daoSession.getGroupDao().queryBuilder();
            qb.orderAsc(GroupDao.Properties.SortOrder);
            LazyList<Group> ll = qb.listLazy();
            if (ll != null) {
                groups = new ArrayList<>(ll);
            }
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
            return null;
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
        return groups;
    }

    /**
     * Compares the name with the GROUP_ID column and orders by sort order.
     */
    public List<Group> getGroupsByName(String name) {
        try {
            ensureOpen();
            QueryBuilder<Group> qb = daoSession.getGroupDao().queryBuilder();
            StringBuilder sb = new StringBuilder();
            sb.append(GroupDao.Properties.GroupId.columnName);
            sb.append("=").append(quoteValue(name));
            qb.where(new WhereCondition.StringCondition(sb.toString()));
            return qb.orderAsc(GroupDao.Properties.SortOrder).listLazy();
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
            return null;
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
    }

    /**
     * Contacts whose private id appears in the FAVORITE table.
     */
    public List<ContactRecord> getFavorites() {
        try {
            ensureOpen();
            QueryBuilder<ContactRecord> qb = daoSession.getContactDao().queryBuilder();
            StringBuilder sb = new StringBuilder();
            sb.append("PRIVATE_ID");
            sb.append(" IN (select CONTACT_ID");
            sb.append(" from ").append("FAVORITE ORDER BY FAVORITE_SEQUENCE ASC").append(")");
            qb.where(new WhereCondition.StringCondition(sb.toString()));
            return qb.list();
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
            return null;
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
    }

    /**
     * Counts every message of the window, ignoring case and without a status filter; gives 0 on
     * error.
     */
    public int getUnreadCount(String contactId) {
        int count = 0;
        try {
            ensureOpen();
            StringBuilder query = new StringBuilder("SELECT COUNT(*) FROM ");
            query.append("MESSAGE");
            query.append(" WHERE ").append(MessageDao.Properties.WindowId.columnName).append(" = ");
            query.append("\"").append(escapeDoubleQuotes(contactId)).append("\" COLLATE NOCASE");
            Cursor cursor = daoMaster.getDatabase().rawQuery(query.toString(), null);
            if (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, "Exception in getUnreadMessageCount", e);
        }
        AppLog.logDebug(LOG_TAG, "DatabaseManager.getTotalMessageCount: " + count);
        return count;
    }

    /**
     * Per-window counts of status-4 messages. The builder must already hold a comma-separated list
     * of quoted window ids, because it goes into the IN clause unchanged. Keys are window ids as
     * stored, and windows without such messages are absent rather than mapped to 0.
     */
    public Map<String, Integer> getUnreadCounts(StringBuilder allJidBuilder) {
        Map<String, Integer> unreadCountMap = new HashMap<>();
        try {
            ensureOpen();
            StringBuilder query = new StringBuilder("SELECT ");
            query.append(MessageDao.Properties.WindowId.columnName).append(", COUNT(*) FROM ").append("MESSAGE");
            query.append(" WHERE ").append(MessageDao.Properties.WindowId.columnName).append(" IN (");
            query.append(allJidBuilder.toString()).append(") COLLATE NOCASE ").append("AND ");
            query.append(MessageDao.Properties.MsgStatus.columnName).append(" = 4");
            query.append(" group by ").append(MessageDao.Properties.WindowId.columnName).append(" COLLATE NOCASE");
            Cursor cursor = daoMaster.getDatabase().rawQuery(query.toString(), null);
            while (cursor.moveToNext()) {
                String windowId = cursor.getString(0);
                if (!TextUtils.isEmpty(windowId))
                    unreadCountMap.put(windowId, cursor.getInt(1));
            }
            cursor.close();
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, "Exception in getUnreadMessageCount", e);
        }
        return unreadCountMap;
    }

    /**
     * Counts status-4 messages in one window, ignoring case.
     */
    public int getUnreadCountForConversation(String conversationId) {
        int count = 0;
        try {
            ensureOpen();
            StringBuilder query = new StringBuilder("SELECT COUNT(*) FROM ");
            query.append("MESSAGE");
            query.append(" WHERE ").append(MessageDao.Properties.WindowId.columnName).append(" = ");
            query.append("\"").append(escapeDoubleQuotes(conversationId)).append("\" COLLATE NOCASE");
            query.append(" AND ").append(MessageDao.Properties.MsgStatus.columnName).append(" = 4");
            Cursor cursor = daoMaster.getDatabase().rawQuery(query.toString(), null);
            if (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, "Exception in getUnreadMessageCount", e);
        }
        AppLog.logDebug(LOG_TAG, "DatabaseManager.getUnreadMessageCount, Conversation ID: " + conversationId + " : Count = " + count);
        return count;
    }

    /**
     * Counts windows that have at least one status-4 message, and windows differing only in case
     * count once: three such messages in A and one in a give 1.
     */
    public int getUnreadThreadCount() {
        int count = 0;
        try {
            ensureOpen();
            StringBuilder query = new StringBuilder("SELECT COUNT(*) FROM ");
            query.append("(SELECT * FROM ").append("MESSAGE");
            query.append(" WHERE ").append(MessageDao.Properties.MsgStatus.columnName).append(" = 4");
            query.append(" group by ").append(MessageDao.Properties.WindowId.columnName).append(" COLLATE NOCASE");
            query.append(")");
            Cursor cursor = daoMaster.getDatabase().rawQuery(query.toString(), null);
            if (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, "Exception in getUnreadMessageCount", e);
        }
        AppLog.logDebug(LOG_TAG, "DatabaseManager.getUnreadMessageThreadCount: " + count);
        return count;
    }

    /**
     * Total of status-4 messages across all windows.
     */
    public int getUnreadTotal() {
        int count = 0;
        try {
            ensureOpen();
            StringBuilder query = new StringBuilder("SELECT COUNT(*) FROM ");
            query.append("MESSAGE");
            query.append(" WHERE ").append(MessageDao.Properties.MsgStatus.columnName).append(" = 4");
            Cursor cursor = daoMaster.getDatabase().rawQuery(query.toString(), null);
            if (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, "Exception in getUnreadMessageCount", e);
        }
        return count;
    }

    /**
     * Favorites are keyed by the contact's private id. This maps the IM id to private ids through
     * CONTACT and checks FAVORITE, and null gives false.
     */
    public boolean isFavoriteByJid(String contactId) {
        boolean isExists = false;
        try {
            if (contactId != null) {
                ensureOpen();
                StringBuilder query = new StringBuilder("SELECT ").append(FavoriteDao.Properties.ContactId.columnName).append(" FROM FAVORITE WHERE ");
                query.append(FavoriteDao.Properties.ContactId.columnName).append(" COLLATE NOCASE in (SELECT ");
                query.append(ContactDao.Properties.PrivateId.columnName).append(" FROM CONTACT where ").append(ContactDao.Properties.ImpId.columnName);
                query.append(" = '").append(escapeSingleQuotes(contactId)).append("')");
                Cursor cursor = daoMaster.getDatabase().rawQuery(query.toString(), null);
                isExists = cursor.moveToNext();
                cursor.close();
            }
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        }
        return isExists;
    }

    /**
     * Same check keyed directly by private id, still going through CONTACT, so a favorite without
     * a contact row gives false.
     */
    public boolean isFavoriteById(String contactId) {
        boolean isExists = false;
        try {
            if (contactId != null) {
                ensureOpen();
                StringBuilder query = new StringBuilder("SELECT ").append(FavoriteDao.Properties.ContactId.columnName).append(" FROM FAVORITE WHERE ");
                query.append(FavoriteDao.Properties.ContactId.columnName).append(" COLLATE NOCASE in (SELECT ");
                query.append(ContactDao.Properties.PrivateId.columnName).append(" FROM CONTACT where ").append(ContactDao.Properties.PrivateId.columnName);
                query.append(" = '").append(escapeSingleQuotes(contactId)).append("')");
                Cursor cursor = daoMaster.getDatabase().rawQuery(query.toString(), null);
                isExists = cursor.moveToNext();
                cursor.close();
            }
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        }
        return isExists;
    }

    /**
     * Same check keyed by contact id, ignoring case.
     */
    public boolean isFavoriteByName(String contactId) {
        boolean isExists = false;
        try {
            if (contactId != null) {
                ensureOpen();
                StringBuilder query = new StringBuilder("SELECT ").append(FavoriteDao.Properties.ContactId.columnName).append(" FROM FAVORITE WHERE ");
                query.append(FavoriteDao.Properties.ContactId.columnName).append(" COLLATE NOCASE in (SELECT ");
                query.append(ContactDao.Properties.PrivateId.columnName).append(" FROM CONTACT where ").append(ContactDao.Properties.ContactId.columnName);
                query.append(" = '").append(escapeSingleQuotes(contactId)).append("' COLLATE NOCASE)");
                Cursor cursor = daoMaster.getDatabase().rawQuery(query.toString(), null);
                isExists = cursor.moveToNext();
                cursor.close();
            }
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        }
        return isExists;
    }

    /**
     * Adds the contact found by findContact, keyed by its private id, with a sequence equal to the
     * current favorite count so it goes last: with 3 favorites the new one gets 3. An unknown
     * contact fails, is logged, and returns false.
     */
    public boolean addFavorite(String contactId) {
        boolean result = false;
        try {
            if (contactId != null) {
                ContactRecord contactBean = findContact(contactId);
                ensureOpen();
                FavoriteRecord fr = new FavoriteRecord();
                fr.setContactId(contactBean.getPrivateId());
                fr.setSequence(countFavorites());
                daoSession.getFavoriteDao().insert(fr);
                result = true;
            }
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
        return result;
    }

    /**
     * Row count of FAVORITE, 0 on error. It expects the caller to have opened the database.
     */
    private int countFavorites() {
        int count = 0;
        Cursor c = null;
        try {
            c = daoMaster.getDatabase().rawQuery("select count(*) from " + "FAVORITE", null);
            if (c.moveToNext()) {
                count = c.getInt(0);
            }
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        } finally {
            if (c != null)
                c.close();
        }
        return count;
    }

    /**
     * Looks up the contact and deletes the favorite record built with its private id. Returns
     * false for empty input or on any failure.
     */
    public boolean removeFavorite(String contactId) {
        boolean result = false;
        try {
            if (!TextUtils.isEmpty(contactId)) {
                ContactRecord contactBean = findContact(contactId);
                ensureOpen();
                FavoriteRecord fr = new FavoriteRecord();
                fr.setContactId(contactBean.getPrivateId());
                daoSession.getFavoriteDao().delete(fr);
                result = true;
            }
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }

        return result;
    }

    /**
     * Deletes the favorite record built with the given text as its contact id, without looking up
     * a contact.
     */
    public boolean removeFavoriteByName(String name) {
        boolean result = false;
        try {
            if (!TextUtils.isEmpty(name)) {
                ensureOpen();
                FavoriteRecord fr = new FavoriteRecord();
                fr.setContactId(name);
                daoSession.getFavoriteDao().delete(fr);
                result = true;
            }
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }

        return result;
    }

    /**
     * Saves each group through saveGroup; null does nothing.
     */
    public void saveFavorites(List<Group> groups) {
        if (groups != null) {
            for (Group group : groups) {
                saveGroup(group);
            }
        }
    }

    /**
     * Queues an insert-or-replace on the async session and returns without waiting.
     */
    public void saveRecord(GroupMember2 record) {
        try {
            ensureOpen();
            asyncSession.insertOrReplace(record);
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
    }

    /**
     * Deletes through the current session without opening it.
     */
    public void deleteGroup(Group groupBean) {
        daoSession.getGroupDao().delete(groupBean);
    }

    /**
     * Deletes the group row itself by key, as deleteGroup does, but opens the database first.
     */
    public void removeGroupMember(Group groupBean) {
        try {
            ensureOpen();
            daoSession.getGroupDao().delete(groupBean);
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
    }

    /**
     * Removes every member row of a group. Only SQLException is caught.
     */
    public void deleteGroupMembers(String groupId) {
        try {
            ensureOpen();
            StringBuilder sb = new StringBuilder();
            sb.append("Delete from GROUP_MEMBER").append(" where ").append(GroupMemberDao.Properties.GroupId.columnName);
            sb.append(" = '").append(escapeSingleQuotes(groupId)).append("';");
            daoSession.getDatabase().execSQL(sb.toString());
            daoSession.clear();
        } catch (SQLException e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Inserts or replaces members in one transaction; only SQLiteException is caught.
     */
    public void saveGroupMembers(List<GroupMember> members) {
        try {
            ensureOpen();
            daoSession.getGroupMemberDao().insertOrReplaceInTx(members);
            daoSession.clear();
        } catch (SQLiteException e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Groups whose id appears with the contact's id in GROUP_MEMBER. Columns are read by position,
     * so the first three GROUP columns must stay id, name and order. Returns null on error.
     */
    public List<Group> getGroupsForContact(String contactId) {
        List<Group> groups = null;
        Cursor c = null;
        try {
            ensureOpen();
            StringBuilder sb = new StringBuilder();
            // The table name is quoted because GROUP is an SQL keyword.
            sb.append("SELECT * FROM \"").append("GROUP\"").append(" where ").append(GroupDao.Properties.GroupId.columnName);
            sb.append(" in ").append("(select ").append(GroupDao.Properties.GroupId.columnName);
            sb.append(" from ").append("GROUP_MEMBER").append(" where ").append(GroupMemberDao.Properties.ContactId.columnName);
            sb.append("='").append(escapeSingleQuotes(contactId)).append("')");
            c = daoMaster.getDatabase().rawQuery(sb.toString(), null);
            groups = new ArrayList<Group>();
            while (c.moveToNext()) {
                Group group = new Group();
                group.setId(c.getString(0));
                group.setName(c.getString(1));
                group.setOrder(c.getInt(2));
                groups.add(group);
            }
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return groups;
    }

    /**
     * Deletes the window's messages, then its MUC records. Returns false for an empty id or on
     * error, true otherwise.
     */
    public synchronized boolean deleteMessagesForWindow(String windowId) {
        if (TextUtils.isEmpty(windowId))
            return false;

        try {
            ensureOpen();
            StringBuilder sb = new StringBuilder();
            sb.append("DELETE FROM MESSAGE WHERE WINDOW_ID");
            sb.append(" LIKE (" + quoteValue(windowId) + ")");
            daoSession.getDatabase().execSQL(sb.toString());
            daoSession.clear();

            StringBuilder roomBuilder = new StringBuilder();

            // An id ending in -myroom- deletes every record whose room contains it, so g1-myroom-
            // matches g1-myroom-a and g1-myroom-b.
            if (windowId.endsWith("-myroom-")) { // Delete all muc info that contains the roomJid
                roomBuilder.append("DELETE FROM MUCInfo WHERE ROOM_JID");
                roomBuilder.append(" LIKE ").append(quoteLike(windowId));
            } else {
                // Other windows drop only the exact room's type-1 records.
                roomBuilder.append("DELETE FROM MUCInfo WHERE ROOM_JID");
                roomBuilder.append(" = ").append(quoteValue(windowId)).append(" AND MUC_INFO_TYPE");
                roomBuilder.append(" = 1");
            }
            daoSession.getDatabase().execSQL(roomBuilder.toString());
            daoSession.clear();

        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * Type-3 records are matched by inviter and other types by participant nick; for type 4, a
     * non-empty action narrows the match further.
     */
    public void deleteMucInfos(String id, int type, String action) {
        if (TextUtils.isEmpty(id))
            return;
        try {
            ensureOpen();
            StringBuilder deleteSql = new StringBuilder();
            if (type == 3) {
                deleteSql.append("DELETE FROM MUCInfo WHERE INVITER_JID = ").append(quoteValue(id));
                deleteSql.append(" AND MUC_INFO_TYPE = ").append(type);
            } else if (type == 4) {
                deleteSql.append("DELETE FROM MUCInfo WHERE PARTICIPANT_NICK = ").append(quoteValue(id));
                deleteSql.append(" AND MUC_INFO_TYPE = ").append(type);
                if (!TextUtils.isEmpty(action)) {
                    deleteSql.append(" AND ACTION = ").append(quoteValue(action));
                }
            } else {
                deleteSql.append("DELETE FROM MUCInfo WHERE PARTICIPANT_NICK = ").append(quoteValue(id));
                deleteSql.append(" AND MUC_INFO_TYPE = ").append(type);
            }
            daoSession.getDatabase().execSQL(deleteSql.toString());
            daoSession.clear();
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * A record expires when CREATED_TS + TIMEOUT*1000 is below the current time. A record created
     * at 1,000,000 ms with a 60 s timeout expires after 1,060,000 ms. Only types 2, 3 and 4
     * expire, so type 1 is kept.
     */
    public void deleteExpiredMucInfos() {
        long time = System.currentTimeMillis();
        try {
            // Notifications for expiring rooms are cancelled first, while their rows can still be
            // read.
            collectExpiredRooms();
            ensureOpen();
            StringBuilder sb = new StringBuilder();

            sb.append("delete from MUCInfo where PN_ID");
            sb.append(" IN (select PN_ID");
            sb.append(" from (").append("select MUCInfo. *, ");
            sb.append("(CREATED_TS + ");
            sb.append("(TIMEOUT*1000)");
            sb.append(")").append("as ").append("expiredTimeout");
            sb.append(" from MUCInfo");
            sb.append(" where ").append("expiredTimeout").append(" < ").append(time);
            sb.append(" AND (MUC_INFO_TYPE = 4 OR ");
            sb.append("MUC_INFO_TYPE = 2 OR ");
            sb.append("MUC_INFO_TYPE = 3 )))");
            daoSession.getDatabase().execSQL(sb.toString());
            daoSession.clear();
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Uses the same expiry test as deleteExpiredMucInfos but only reads. The notification is
     * cancelled once per expired row, so a room with two expired rows is cancelled twice.
     */
    private void collectExpiredRooms() {
        long time = System.currentTimeMillis();
        Cursor c = null;
        try {
            ensureOpen();
            StringBuilder sb = new StringBuilder();
            sb.append("select ROOM_JID");
            sb.append(" from (").append("select MUCInfo. *, ");
            sb.append("(CREATED_TS + ");
            sb.append("(TIMEOUT*1000)");
            sb.append(")").append("as ").append("expiredTimeout");
            sb.append(" from MUCInfo");
            sb.append(" where ").append("expiredTimeout").append(" < ").append(time);
            sb.append(" AND (MUC_INFO_TYPE = 4 OR ");
            sb.append("MUC_INFO_TYPE = 2 OR ");
            sb.append("MUC_INFO_TYPE = 3 ))");
            c = daoSession.getDatabase().rawQuery(sb.toString(), null);
            while (c.moveToNext()) {
                String roomJid = c.getString(0);
                if (!TextUtils.isEmpty(roomJid)) {
                    MUCManager.getInstance().cancelNotification(roomJid);
                }
            }
            daoSession.clear();
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Deletes the given record by key and clears the session; null does nothing.
     */
    public void saveMucInfo(MUCInfo mucInfo) {
        if (mucInfo == null)
            return;

        try {
            ensureOpen();
            daoSession.getMUCInfoDao().delete(mucInfo);
            daoSession.clear();
        } catch (SQLiteException e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        }

    }

    /**
     * Purges expired records, then returns type-2 records and type-4 join_request records, one per
     * room, newest first.
     */
    public List<MUCInfo> getMucPendingList() {
        List<MUCInfo> infos = null;
        try {
            deleteExpiredMucInfos();
            ensureOpen();
            QueryBuilder<MUCInfo> qb = daoSession.getMUCInfoDao().queryBuilder();
            StringBuilder sb = new StringBuilder();
            sb.append(MUCInfoDao.Properties.MucInfoType.columnName).append(" = 2");
            sb.append(" OR (");
            sb.append(MUCInfoDao.Properties.MucInfoType.columnName).append(" = 4");
            sb.append(" AND ");
            sb.append(MUCInfoDao.Properties.Action.columnName).append(" = ");
            sb.append(quoteValue("join_request")).append(")");
            sb.append(" GROUP BY ").append(MUCInfoDao.Properties.RoomJid.columnName);
            sb.append(" ORDER BY ").append(MUCInfoDao.Properties.CreatedTs.columnName).append(" DESC");
            qb.where(new WhereCondition.StringCondition(sb.toString()));
            LazyList<MUCInfo> ll = qb.listLazy();
            if (ll != null) {
                infos = new ArrayList<>(ll);
            }
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
            return null;
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
        return infos;
    }

    /**
     * Delegates with no participant filter.
     */
    public List<MUCInfo> getMucInfosByType(int muctypeId, String roomJid) {
        return queryMucInfos(muctypeId, roomJid, null);
    }

    /**
     * Records of one type, newest first, after expired ones are purged. The nick narrows by
     * PARTICIPANT_NICK, and the roomJid argument is compared with the ACTION column.
     */
    public List<MUCInfo> queryMucInfos(int muctypeId, String roomJid, String participantNick) {
        List<MUCInfo> infos = null;
        try {
            deleteExpiredMucInfos();
            ensureOpen();
            QueryBuilder<MUCInfo> qb = daoSession.getMUCInfoDao().queryBuilder();
            StringBuilder sb = new StringBuilder();
            sb.append(MUCInfoDao.Properties.MucInfoType.columnName).append(" = ").append(muctypeId);
            if (!TextUtils.isEmpty(participantNick)) {
                sb.append(" AND ").append(MUCInfoDao.Properties.ParticipantNick.columnName).append(" = ");
                sb.append(quoteValue(participantNick));
            }

            if (!TextUtils.isEmpty(roomJid)) {
                sb.append(" AND ").append(MUCInfoDao.Properties.Action.columnName);
                sb.append(" = ").append(quoteValue(roomJid));
            }

            sb.append(" ORDER BY ").append(MUCInfoDao.Properties.CreatedTs.columnName).append(" DESC");
            qb.where(new WhereCondition.StringCondition(sb.toString()));
            LazyList<MUCInfo> ll = qb.listLazy();
            if (ll != null) {
                infos = new ArrayList<>(ll);
            }
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
            return null;
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
        return infos;

    }


    /**
     * Runs three stages, each only when the previous one found nothing: a substring search on
     * names, nick, ids and company, then a number search, then an address search. The result is
     * copied into an ArrayList before the session is cleared.
     */
    public List<ContactRecord> searchContacts(String searchText) {
        try {
            ensureOpen();
            QueryBuilder<ContactRecord> qb = daoSession.getContactDao().queryBuilder();
            String text = searchText != null ? searchText.replace("\"", "\"\"") : null;
            StringBuilder sb = new StringBuilder();

            sb.append(ContactDao.Properties.FirstName.columnName).append("" + " LIKE \"%").append(text);
            sb.append("%\" ").append("OR ");
            sb.append(ContactDao.Properties.LastName.columnName).append("" + " LIKE \"%").append(text).append("%\" ");
            sb.append("OR ").append(ContactDao.Properties.NickName.columnName).append("" + " LIKE \"%").append(text);
            sb.append("%\" ").append("OR ");
            sb.append(ContactDao.Properties.ImpId.columnName).append("" + " LIKE \"%").append(text);
            sb.append("%\" ").append("OR ");
            sb.append(ContactDao.Properties.UserId.columnName).append("" + " LIKE \"%").append(text);
            sb.append("%\" ").append("OR ");
            sb.append(ContactDao.Properties.Company.columnName).append("" + " LIKE \"%").append(text).append("%\" ");
            qb.where(new WhereCondition.StringCondition(sb.toString()));
            qb.distinct();
            List<ContactRecord> contacts = qb.listLazy();

            // Search the contact number by number
            if (contacts == null || contacts.size() == 0) {
                contacts = searchContactsByNumber(searchText);
            }

            if (contacts == null || contacts.size() == 0) {
                contacts = searchContactsByAddress(searchText);
            }

            return contacts != null ? new ArrayList<ContactRecord>(contacts) : null;
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
            return null;
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
    }

    /**
     * The pattern has no %, so ADDRESS must equal the number, ignoring ASCII case; % or _ in the
     * input act as wildcards.
     */
    public List<ContactRecord> searchContactsByNumber(String number) {
        List<ContactRecord> contacts = null;
        try {
            ensureOpen();
            QueryBuilder<ContactRecord> qb = daoSession.getContactDao().queryBuilder();
            String quotedNumber = number != null ? number.replace("'", "''") : null;
            StringBuilder sb = new StringBuilder();
            sb.append(ContactDao.Properties.ContactId.columnName);
            sb.append(" COLLATE NOCASE  IN (select CONTACT_ID from CONTACT_NUMBER where ADDRESS LIKE '").append(quotedNumber).append("')");
            qb.where(new WhereCondition.StringCondition(sb.toString()));
            contacts = qb.listLazy();
            if (contacts != null && contacts.size() > 0) {
                ContactRecord contanctBean = contacts.get(0);
            }
            daoSession.clear();
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
            return null;
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
        return contacts;
    }

    /**
     * Matches a city equal to the text, or a city, country, either street or region containing it.
     * Two escaped forms are built because the first pattern is single-quoted and the rest are
     * double-quoted.
     */
    public List<ContactRecord> searchContactsByAddress(String searchText) {
        List<ContactRecord> contacts = null;
        try {
            ensureOpen();
            QueryBuilder<ContactRecord> qb = daoSession.getContactDao().queryBuilder();
            String singleQuoted = searchText != null ? searchText.replace("'", "''") : null;
            String doubleQuoted = searchText != null ? searchText.replace("\"", "\"\"") : null;
            StringBuilder sb = new StringBuilder();

            sb.append(ContactDao.Properties.ContactId.columnName);
            sb.append(" COLLATE NOCASE IN (select CONTACT_ID from CONTACT_ADDRESS where CITY LIKE '").append(singleQuoted).append("'");
            sb.append(" OR CITY LIKE \"%").append(doubleQuoted).append("%\"");
            sb.append(" OR COUNTRY LIKE \"%").append(doubleQuoted).append("%\"");
            sb.append(" OR STREET1 LIKE \"%").append(doubleQuoted).append("%\"");
            sb.append(" OR STREET2 LIKE \"%").append(doubleQuoted).append("%\"");
            sb.append(" OR REGION LIKE \"%").append(doubleQuoted).append("%\")");

            qb.where(new WhereCondition.StringCondition(sb.toString()));
            contacts = qb.listLazy();
            if (contacts != null && contacts.size() > 0) {
                ContactRecord contanctBean = contacts.get(0);
            }
            daoSession.clear();
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
            return null;
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
        return contacts;
    }

    /**
     * Stored locations, newest timestamp first.
     */
    public List<ContactInfo> getLocations() {
        try {
            ensureOpen();
            QueryBuilder<ContactInfo> qb = daoSession.getLocationDao().queryBuilder();
            return qb.orderDesc(LocationDao.Properties.Timestamp).list();
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
            return null;
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
    }

    /**
     * Insert or replace by key in one transaction; only SQLite errors are caught.
     */
    public void saveAttachments(List<AttachmentBean> attachmentBeans) {
        try {
            ensureOpen();
            daoSession.getAttachmentDao().insertOrReplaceInTx(attachmentBeans);
            daoSession.clear();
        } catch (SQLiteException se) {
            AppLog.logException(LOG_TAG, se.getMessage(), se);
        }
    }

    public void saveAttachment(AttachmentBean attachmentBean) {
        try {
            ensureOpen();
            daoSession.getAttachmentDao().insertOrReplace(attachmentBean);
            daoSession.clear();
        } catch (SQLiteException se) {
            AppLog.logException(LOG_TAG, se.getMessage(), se);
        }
    }

    public void saveAttachmentRecord(AttachmentRecord attachmentRecord) {
        try {
            ensureOpen();
            daoSession.getAttachmentRecordDao().insertOrReplace(attachmentRecord);
            daoSession.clear();
        } catch (SQLiteException se) {
            AppLog.logException(LOG_TAG, se.getMessage(), se);
        }
    }

    public void saveFavoriteRecord(LocationRecord favRecord) {
        try {
            ensureOpen();
            daoSession.getLocationRecordDao().insertOrReplace(favRecord);
            daoSession.clear();
        } catch (SQLiteException se) {
            AppLog.logException(LOG_TAG, se.getMessage(), se);
        }
    }

    /**
     * Stores the state as its enum ordinal, so reordering the TransferState constants changes what
     * stored values mean. An unknown message id changes nothing.
     */
    public void updateAttachmentState(String msgId, AttachmentManager.TransferState state) {
        try {
            ensureOpen();
            AttachmentBean attachmentBean = getAttachmentByMessageId(msgId);
            if (attachmentBean != null) {
                attachmentBean.setState(state.ordinal());
                ensureOpen();
                daoSession.getAttachmentDao().update(attachmentBean);
                daoSession.clear();
            }
        } catch (SQLiteException se) {
            AppLog.logException(LOG_TAG, se.getMessage(), se);
        }
    }

    public void updateAttachment(AttachmentBean attachmentBean) {
        try {
            if (attachmentBean != null) {
                ensureOpen();
                daoSession.getAttachmentDao().update(attachmentBean);
                daoSession.clear();
            }
        } catch (SQLiteException se) {
            AppLog.logException(LOG_TAG, se.getMessage(), se);
        }
    }

    /**
     * First attachment whose MSG_ID equals the id. It does not open the database, so a session
     * must exist.
     */
    public AttachmentBean getAttachmentByMessageId(String msgId) {
        AttachmentBean attachmentBean = null;
        QueryBuilder<AttachmentBean> qb = daoSession.getAttachmentDao().queryBuilder();
        StringBuilder sb = new StringBuilder();
        sb.append(AttachmentDao.Properties.MsgId.columnName).append(" = ").append("'").append(escapeSingleQuotes(msgId)).append("'");
        qb.where(new WhereCondition.StringCondition(sb.toString()));
        List<AttachmentBean> attachmentBeans = qb.list();
        if (attachmentBeans != null && attachmentBeans.size() > 0) {
            attachmentBean = attachmentBeans.get(0);
        }
        daoSession.clear();
        return attachmentBean;
    }

    /**
     * Compares the given id with the ATTACHMENT_ID column. Like the previous method, it does not
     * open the database.
     */
    public AttachmentRecord getAttachmentRecord(String msgId) {
        AttachmentRecord attachmentRecord = null;
        QueryBuilder<AttachmentRecord> qb = daoSession.getAttachmentRecordDao().queryBuilder();
        StringBuilder sb = new StringBuilder();
        sb.append(AttachmentRecordDao.Properties.AttachmentId.columnName).append(" = ").append("'").append(escapeSingleQuotes(msgId)).append("'");
        qb.where(new WhereCondition.StringCondition(sb.toString()));
        List<AttachmentRecord> records = qb.list();
        if (records != null && records.size() > 0) {
            attachmentRecord = records.get(0);
        }
        daoSession.clear();
        return attachmentRecord;
    }

    /**
     * Looks up by ATTACHMENT_ID after opening. ensureOpen is outside any try, so its failures
     * reach the caller.
     */
    public AttachmentBean getAttachmentByKey(String key) {
        ensureOpen();
        AttachmentBean attachmentBean = null;
        QueryBuilder<AttachmentBean> qb = daoSession.getAttachmentDao().queryBuilder();
        StringBuilder sb = new StringBuilder();
        sb.append(AttachmentDao.Properties.AttachmentId.columnName).append(" = ").append("'").append(escapeSingleQuotes(key)).append("'");
        qb.where(new WhereCondition.StringCondition(sb.toString()));
        List<AttachmentBean> attachmentBeans = qb.list();
        if (attachmentBeans != null && attachmentBeans.size() > 0) {
            attachmentBean = attachmentBeans.get(0);
        }
        daoSession.clear();
        return attachmentBean;
    }

    /**
     * Deletes avatars whose USER_ID equals the argument exactly.
     */
    public void deleteAvatar(String messageId) {
        try {
            AppLog.logDebug(LOG_TAG, "delete avatar " + messageId);
            ensureOpen();
            StringBuilder sb = new StringBuilder();
            sb.append("DELETE FROM AVATAR").append(" WHERE ").append(AvatarDao.Properties.UserId.columnName);
            sb.append(" = '").append(escapeSingleQuotes(messageId)).append("';");
            daoSession.getDatabase().execSQL(sb.toString());
        } catch (SQLException e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
    }

    /**
     * Removes the AVATAR table through the DAO's dropTable.
     */
    public void deleteAllAvatars() {
        try {
            AppLog.logDebug(LOG_TAG, "delete all Avatar");
            ensureOpen();
            daoSession.getAvatarDao();
            AvatarDao.dropTable(getDaoDatabase());
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
    }


    /**
     * Insert or replace by key, one avatar.
     */
    public void saveAvatar(Avatar avatar) {
        try {
            ensureOpen();
            daoSession.getAvatarDao().insertOrReplace(avatar);
        } catch (SQLiteException se) {
            AppLog.logException(LOG_TAG, se.getMessage(), se);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
    }

    /**
     * Insert or replace by key for a list, in one transaction.
     */
    public void saveAvatars(List<Avatar> avatars) {
        try {
            ensureOpen();
            daoSession.getAvatarDao().insertOrReplaceInTx(avatars);
        } catch (SQLiteException se) {
            AppLog.logException(LOG_TAG, se.getMessage(), se);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
    }

    public List<Avatar> getAvatars() {
        try {
            ensureOpen();
            return daoSession.getAvatarDao().queryBuilder().list();
        } catch (SQLiteException se) {
            AppLog.logException(LOG_TAG, se.getMessage(), se);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
        return null;
    }

    /**
     * USER_ID compared ignoring case; returns the first match or null.
     */
    public Avatar getAvatarById(String userId) {
        Avatar result = null;
        try {
            ensureOpen();
            StringBuilder builder = new StringBuilder();
            builder.append(AvatarDao.Properties.UserId.columnName);
            builder.append(" = '").append(escapeSingleQuotes(userId)).append("' COLLATE NOCASE");

            QueryBuilder<Avatar> qb = daoSession.getAvatarDao().queryBuilder();
            qb.where(new WhereCondition.StringCondition(builder.toString()));
            List<Avatar> avatarList = qb.list();
            if (avatarList != null && avatarList.size() > 0) {
                result = avatarList.get(0);
            }
        } catch (SQLiteException se) {
            AppLog.logException(LOG_TAG, se.getMessage(), se);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
        return result;
    }

    /**
     * Avatar with the smallest timestamp. When several share it, the first row returned wins, and
     * an empty table gives null.
     */
    public Avatar getOldestAvatar() {
        Avatar result = null;
        try {
            ensureOpen();
            StringBuilder sb = new StringBuilder();
            sb.append(AvatarDao.Properties.Timestamp.columnName).append("= (SELECT ");
            sb.append("MIN (").append(AvatarDao.Properties.Timestamp.columnName).append(") FROM AVATAR").append(")");
            QueryBuilder<Avatar> qb = daoSession.getAvatarDao().queryBuilder();
            qb.where(new WhereCondition.StringCondition(sb.toString()));
            List<Avatar> records = qb.list();
            if (records != null && records.size() > 0) {
                result = records.get(0);
            }
        } catch (SQLiteException se) {
            AppLog.logException(LOG_TAG, se.getMessage(), se);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
        return result;
    }

    /**
     * Sum of stored avatar sizes, 0 on SQLite error.
     */
    public long getTotalAvatarSize() {
        long totalSize = 0;
        try {
            ensureOpen();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT SUM ").append("(").append(AvatarDao.Properties.Size.columnName);
            sb.append(") ").append("AS ").append("\"TotalSize\"").append(" FROM AVATAR;");
            Cursor c = daoMaster.getDatabase().rawQuery(sb.toString(), null);
            if (c != null) {
                if (c.moveToNext()) {
                    totalSize = c.getLong(0);
                }
                c.close();
            }
        } catch (SQLiteException se) {
            AppLog.logException(LOG_TAG, "Error in get sum of size", se);
        }
        return totalSize;
    }

    /**
     * Removes a subscriber's access numbers, with the id compared ignoring case.
     */
    public void deleteSpstnNumbers(String contactId) {
        try {
            if (TextUtils.isEmpty(contactId))
                return;

            ensureOpen();
            StringBuilder sb = new StringBuilder();
            sb.append("DELETE FROM UCAA_SPSTN_ACCESS_NUMBER");
            sb.append(" WHERE CONTACT_ID");
            sb.append(" = ").append(quoteValue(contactId));
            sb.append(" COLLATE NOCASE");
            daoSession.getDatabase().execSQL(sb.toString());
            daoSession.clear();
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Writes the subscribers in one awaited transaction, then for each subscriber deletes its old
     * access numbers and writes the new ones, so each subscriber's list is replaced.
     */
    public void saveSubscribers(List<UCaaSSubscriberDetails> subscriberList) {
        try {
            ensureOpen();
            asyncSession.insertOrReplaceInTx(UCaaSSubscriberDetails.class, subscriberList).waitForCompletion();
            for (UCaaSSubscriberDetails subscriber : subscriberList) {
                deleteSpstnNumbers(subscriber.getContactId());
                List<SpstnAccessNumber> numberList = subscriber.getAccessNumbers();
                if (numberList != null) {
                    asyncSession.insertOrReplaceInTx(SpstnAccessNumber.class, numberList).waitForCompletion();
                }
            }
        } catch (SQLiteException se) {
            AppLog.logException(LOG_TAG, se.getMessage(), se);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
    }

    public UCaaSSubscriberDetails getSubscriberByName(String name) {
        return findSubscriber(name, null);
    }

    /**
     * With both values it matches NAME ignoring case or ID exactly; with one, it uses that one;
     * with neither, it returns null.
     */
    public UCaaSSubscriberDetails findSubscriber(String name, String id) {
        UCaaSSubscriberDetails result = null;
        if (TextUtils.isEmpty(name) && TextUtils.isEmpty(id))
            return null;
        try {
            ensureOpen();
            StringBuilder builder = new StringBuilder();
            QueryBuilder<UCaaSSubscriberDetails> qb = daoSession.getUCaaSSubscriberDetailsDao().queryBuilder();
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(id)) {
                builder.append(UCaaSSubscriberDetailsDao.Properties.Name.columnName).append("= '").append(escapeSingleQuotes(name)).append("' COLLATE NOCASE OR ");
                builder.append(UCaaSSubscriberDetailsDao.Properties.Id.columnName).append("= '").append(escapeSingleQuotes(id)).append("'");
            } else if (!TextUtils.isEmpty(name)) {
                builder.append(UCaaSSubscriberDetailsDao.Properties.Name.columnName).append("= '").append(escapeSingleQuotes(name)).append("' COLLATE NOCASE");
            } else {
                builder.append(UCaaSSubscriberDetailsDao.Properties.Id.columnName).append("= '").append(escapeSingleQuotes(id)).append("'");
            }
            qb.where(new WhereCondition.StringCondition(builder.toString()));
            List<UCaaSSubscriberDetails> subscriberList = qb.list();
            if (subscriberList != null && subscriberList.size() > 0) {
                result = subscriberList.get(0);
            }
        } catch (SQLiteException se) {
            AppLog.logException(LOG_TAG, se.getMessage(), se);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
        return result;
    }

    public UCaaSSubscriberDetails getSubscriberById(String id) {
        return findSubscriber(null, id);
    }

    /**
     * Registers the observer with ContentObservable and keeps it weakly under the name.
     * Registering an observer that is already registered makes the observable throw; this is
     * logged and the name is not recorded. A new observer under an existing name only replaces the
     * stored reference.
     */
    public void addAsyncListenerOnce(String name, ContentObserver observer) {
        try {
            if (observer == null) {
                AppLog.logDebug(LOG_TAG, "DbM::log Register Observer is null");
                return;
            }
            if (observers == null) {
                observers = new HashMap<>();
            }
            AppLog.logDebug(LOG_TAG, "DbM::log Register Observer " + name);
            registerObserver(observer);
            observers.put(name, new WeakReference<>(observer));
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, "DbM::log Error while register observer::key : " + name, e);
        }
    }

    /**
     * Unregisters the named observer if it is still alive and forgets the name. A collected
     * observer's name is simply removed.
     */
    public void unregisterNamedObserver(String name) {
        try {
            if (observers != null && observers.containsKey(name)) {
                AppLog.logDebug(LOG_TAG, "DbM::log Unregister Observer " + name);
                WeakReference<ContentObserver> wr = observers.get(name);
                if (wr != null && wr.get() != null) {
                    unregisterObserver(wr.get());
                }
                observers.remove(name);
            } else {
                AppLog.logDebug(LOG_TAG, "DbM::log Already observer unregistered " + name);
            }
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, "DbM::log Error while unregister observer::key : " + name, e);
        }
    }

    /**
     * Unregisters each live observer in the name map on its own, so one failure does not stop the
     * rest. The map keeps its names.
     */
    @Override
    public void unregisterAll() {
        AppLog.logDebug(LOG_TAG, "DbM::log Unregister All Observer");
        try {
            if (observers != null) {
                for (Map.Entry<String, WeakReference<ContentObserver>> entry : observers.entrySet()) {
                    try {
                        WeakReference<ContentObserver> wr = entry.getValue();
                        if (wr != null && wr.get() != null) {
                            unregisterObserver(wr.get());
                            AppLog.logDebug(LOG_TAG, "DbM::log Unregister Observer " + entry.getKey());
                        }
                    } catch (Exception e) {
                        AppLog.logException(LOG_TAG, "DbM::log Error while unregister observer", e);
                    }
                }
            }
        } catch (Exception fe) {
            AppLog.logException(LOG_TAG, "DbM::log Error while unregister all observer", fe);
        }
    }

    private Map<String, WeakReference<ContentObserver>> getObservers() {
        return observers;
    }

    /**
     * Moves observers from a closed manager to this one and sends each a change for the message,
     * vCard and contact URIs so they reload from the restored data. Collected observers are
     * skipped.
     */
    private void reregisterObservers(Map<String, WeakReference<ContentObserver>> lastObservers) {
        AppLog.logDebug(LOG_TAG, "DbM::log re register observer");
        if (lastObservers == null)
            return;

        try {
            for (Map.Entry<String, WeakReference<ContentObserver>> entry : lastObservers.entrySet()) {
                String key = entry.getKey();
                WeakReference<ContentObserver> wr = entry.getValue();
                if (wr != null) {
                    ContentObserver observer = wr.get();
                    if (observer != null) {
                        addAsyncListenerOnce(key, observer); // registers the observer on this instance
                        observer.dispatchChange(true, Uri.parse(context.getString(R.string.messageupdate)));
                        observer.dispatchChange(true, Uri.parse(context.getString(R.string.vcardupdate)));
                        observer.dispatchChange(true, Uri.parse(context.getString(R.string.contactsupdate)));
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, "DbM::log Error while re register observer", e);
        }
    }

    /**
     * Reads the first 16 bytes and compares them, as 32 lowercase hex digits, with a fixed header
     * value. It answers true when the file is missing or when reading fails, so any doubt counts
     * as encrypted.
     */
    private synchronized boolean isDatabaseEncrypted(String databaseName) {
        int magicL = 16;
        boolean isEncryptDb = true;
        BufferedInputStream dbFileStream = null;
        try {
            String databasePath = context.getDatabasePath(databaseName).getAbsolutePath();
            File dbFile = new File(databasePath);
            if (dbFile.exists()) {
                dbFileStream = new BufferedInputStream(new FileInputStream(dbFile));
            } else {
                AppLog.logDebug(LOG_TAG, "database file not exist");
                return true;
            }
            byte[] buffer = new byte[magicL];
            dbFileStream.read(buffer);
            dbFileStream.close();

            // A matching header means the file is not encrypted
            StringBuilder sb = new StringBuilder();
            for (byte b : buffer) {
                sb.append(String.format("%02x", b));
            }
            if (sb.toString().equals("53514c69746520666f726d6174203300")) {
                isEncryptDb = false;
                AppLog.logDebug(LOG_TAG, "database file not encrypted");
            }
        } catch (IOException e) {
            AppLog.logException(LOG_TAG, "Error while checking file is encrypt or not", e);
        } finally {
            try {
                dbFileStream.close();
            } catch (Exception e) {
                AppLog.logException(LOG_TAG, e.getMessage(), e);
            }
        }
        return isEncryptDb;
    }

    /**
     * Converts the plain file in place. It opens the file with an empty key, attaches a temporary
     * file under the database key, copies everything into it with sqlcipher_export, and then puts
     * that file in place of the original. Failures are logged.
     */
    private synchronized void encryptDatabase() {
        try {
            AppLog.logDebug(LOG_TAG, "encrypt existing db");
            String databasePath = context.getDatabasePath(databaseName).getAbsolutePath();
            String encryptDatabasePath = context.getDatabasePath(".encryptDB").getAbsolutePath();
            File dbFile = new File(databasePath);
            File encryptedDbFile = new File(encryptDatabasePath);
            // Leftovers from an earlier interrupted run are removed so the attach starts from an
            // empty file.
            if (encryptedDbFile.exists()) {
                encryptedDbFile.delete();
            }
            if (dbFile.exists()) {
                net.sqlcipher.database.SQLiteDatabase db = net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(dbFile, "", null);
                db.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s';", encryptedDbFile.getAbsolutePath(), getDatabasePassword()));
                db.rawExecSQL("SELECT sqlcipher_export('encrypted')");
                db.rawExecSQL("DETACH DATABASE encrypted;");

                // The schema version is carried over by hand, so the open helper sees the same
                // version in the new file and does not treat it as new or as needing an upgrade.
                int version = db.getVersion();
                db.close();
                db = net.sqlcipher.database.SQLiteDatabase.openDatabase(encryptedDbFile.getAbsolutePath(), getDatabasePassword(), null,
                        net.sqlcipher.database.SQLiteDatabase.OPEN_READWRITE);
                db.setVersion(version);
                db.close();
                // The original is deleted only after the copy is complete and closed, and then the
                // temporary file takes its name.
                dbFile.delete();
                encryptedDbFile.renameTo(dbFile);
                AppLog.logDebug(LOG_TAG, "done with db encrypt");
            }
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, "Error while encrypt existing db", e);
        }
    }

    /**
     * Reverse of encryptDatabase. It opens the file with the key, exports into a temporary file
     * attached with an empty key, copies the version across and swaps the files.
     */
    private synchronized void decryptDatabase() {
        try {
            AppLog.logDebug(LOG_TAG, "decrypt existing db");
            String databasePath = context.getDatabasePath(databaseName).getAbsolutePath();
            String decryptDatabasePath = context.getDatabasePath(".decryptDB").getAbsolutePath();
            File dbFile = new File(databasePath);
            File decryptedDbFile = new File(decryptDatabasePath);
            if (decryptedDbFile.exists()) {
                decryptedDbFile.delete();
            }
            if (dbFile.exists()) {
                SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {
                    @Override
                    public void preKey(net.sqlcipher.database.SQLiteDatabase database) {
                        database.rawExecSQL("PRAGMA cipher_default_use_hmac = off;");
                    }

                    @Override
                    public void postKey(net.sqlcipher.database.SQLiteDatabase database) {
                    }
                };
                net.sqlcipher.database.SQLiteDatabase db = net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(dbFile, getDatabasePassword(), null);
                db.rawExecSQL(String.format("ATTACH DATABASE '%s' as plaintext KEY '';", decryptedDbFile.getAbsolutePath()));
                db.rawExecSQL("SELECT sqlcipher_export('plaintext');");
                db.rawExecSQL("DETACH DATABASE plaintext;");

                int version = db.getVersion();
                db.close();
                db = net.sqlcipher.database.SQLiteDatabase.openDatabase(decryptedDbFile.getAbsolutePath(), "", null,
                        net.sqlcipher.database.SQLiteDatabase.OPEN_READWRITE);
                db.setVersion(version);
                db.close();
                dbFile.delete();
                decryptedDbFile.renameTo(dbFile);
                AppLog.logDebug(LOG_TAG, "done with db decrypt");
            }
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, "Error while decrypt existing db", e);
        }
    }

    /**
     * Every contact row, or null on error.
     */
    public List<ContactRecord> getAllContacts() {
        try {
            ensureOpen();
            QueryBuilder<ContactRecord> qb = daoSession.getContactDao().queryBuilder();
            List<ContactRecord> contactBeans = qb.list();
            return contactBeans;
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
            return null;
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
    }

    /**
     * Matches CONTACT_ID ignoring case, or USER_ID exactly, against the ids. An empty list fails
     * in joinQuoted and gives null.
     */
    public List<ContactRecord> getContactsByJids(List<String> jids) {
        try {
            ensureOpen();
            QueryBuilder<ContactRecord> qb = daoSession.getContactDao().queryBuilder();
            StringBuilder sb = new StringBuilder();
            sb.append(ContactDao.Properties.ContactId.columnName);
            sb.append(" COLLATE NOCASE IN (").append(joinQuoted(jids)).append(")");
            List<ContactRecord> contactBeans = qb.whereOr(new WhereCondition.StringCondition(sb.toString()), ContactDao.Properties.UserId.in(jids)).list();
            return contactBeans;
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Returns the session's database, so it needs an open session.
     */
    public Database getDaoDatabase() {
        return daoSession.getDatabase();
    }

    /**
     * Copies the current file to copy.db and returns a manager opened on the copy, with this
     * file's name kept as its backup name for restoreDatabase. The copy skips the user checks of
     * the main constructor.
     */
    public DatabaseManager createCopy() {
        DatabaseManager dbManager = new DatabaseManager();
        dbManager.context = this.context;
        dbManager.databaseName = "copy.db";
        copyDatabaseFile(databaseName, dbManager.databaseName, false);
        dbManager.backupName = this.databaseName;
        dbManager.helper = new DaoMaster.DatabaseHelper(this.context, dbManager.databaseName, null);
        dbManager.asyncListeners = new CopyOnWriteArrayList<AsyncOperation>();
        dbManager.ensureOpen();
        return dbManager;
    }

    /**
     * Byte copy between files in the database directory. The destination is deleted first and the
     * whole source is then transferred; with deleteSrc the source is removed afterwards, which
     * makes this a move. A missing source leaves no destination.
     */
    public void copyDatabaseFile(String srcName, String destName, boolean deleteSrc) {
        FileChannel src = null;
        FileChannel dst = null;
        try {
            String databaseSrcPath = context.getDatabasePath(srcName).getAbsolutePath();
            String databaseDestPath = context.getDatabasePath(destName).getAbsolutePath();
            File srcFile = new File(databaseSrcPath);
            File destFile = new File(databaseDestPath);

            if (destFile.exists())
                destFile.delete();

            if (srcFile.exists()) {
                src = new FileInputStream(srcFile).getChannel();
                dst = new FileOutputStream(destFile).getChannel();
                dst.transferFrom(src, 0, src.size());
                if (deleteSrc) {
                    srcFile.delete();
                }
            }
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        } finally {
            try {
                src.close();
                dst.close();
            } catch (Exception e) {
                AppLog.logException(LOG_TAG, e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Meant to be called on a copy made by createCopy, since only that sets backupName. Under the
     * write lock it saves the app manager's observers, closes both managers, and moves the copy's
     * file over the backup name. It then resets the app's manager and registers the saved
     * observers on the new one.
     */
    public void restoreDatabase() {
        AppLog.logDebug(LOG_TAG, "Restoring Database...");

        Utils.databaseLock.writeLock().lock();
        try {
            DatabaseManager tmpDbManager = ((IrisApp) context.getApplicationContext()).getDatabase();
            Map<String, WeakReference<ContentObserver>> lastObservers = tmpDbManager.getObservers();
            // Both connections are closed before the move so neither keeps writing to a file that
            // is being replaced.
            tmpDbManager.closeConnections();
            closeConnections();

            copyDatabaseFile(databaseName, backupName, true);
            ((IrisApp) context.getApplicationContext()).resetDatabase();
            // The contact cache is cleared so nothing from before the restore is served.
            ContactsManager.getInstance().clearCache();

            DatabaseManager dbManager = ((IrisApp) context.getApplicationContext()).getDatabase();
            dbManager.ensureOpen();
            dbManager.reregisterObservers(lastObservers);
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        }
        Utils.databaseLock.writeLock().unlock();
        AppLog.logDebug(LOG_TAG, "Restoring Database Successful");
    }

    /**
     * Stamps the current time and writes by key. Returns false only for null; a logged SQLite
     * error still returns true.
     */
    public boolean saveLocation(ContactInfo lRecord) {
        if (lRecord == null) {
            return false;
        }

        try {
            ensureOpen();
            lRecord.setTimestamp(System.currentTimeMillis());
            daoSession.getLocationDao().insertOrReplace(lRecord);
            daoSession.clear();
        } catch (SQLiteException se) {
            AppLog.logException(LOG_TAG, se.getMessage(), se);
        }
        return true;
    }

    /**
     * Deletes by key. Returns false only for null; a logged SQLite error still returns true.
     */
    public boolean deleteLocation(ContactInfo lRecord) {
        if (lRecord == null) {
            return false;
        }

        try {
            ensureOpen();
            daoSession.getLocationDao().delete(lRecord);
            daoSession.clear();
        } catch (SQLiteException se) {
            AppLog.logException(LOG_TAG, se.getMessage(), se);
        }
        return true;
    }

    /**
     * Keeps the list within limit by deleting at most one record, the last, then inserts the first
     * again with a new timestamp. With limit 5 and 6 records, record 6 is deleted; with 8 records,
     * only record 8 goes. The list must not be empty because the first element is read
     * unconditionally, and the list is changed in place and returned.
     */
    public List<ContactInfo> trimLocations(List<ContactInfo> lRecord, int limit) {
        if (lRecord == null) {
            return null;
        }

        try {
            ensureOpen();
            int size = lRecord.size();
            if (size > limit) {
                ContactInfo record = lRecord.get(lRecord.size() - 1);
                daoSession.getLocationDao().delete(record);
                lRecord.remove(lRecord.size() - 1);
            }

            ContactInfo record = lRecord.get(0);
            record.setTimestamp(System.currentTimeMillis());
            daoSession.getLocationDao().insert(record);
            daoSession.clear();

        } catch (SQLiteException se) {
            AppLog.logException(LOG_TAG, se.getMessage(), se);
        }

        return lRecord;
    }

    /**
     * The IM addresses of the stored contacts whose contact id or user id is one of the given
     * ids, for a presence request; ids of contacts not stored give none.
     */
    public List<String> getPresenceIds(List<String> ids) {
        List<String> presenceIds = new ArrayList<>();
        try {
            ensureOpen();
            QueryBuilder<ContactRecord> qb = daoSession.getContactDao().queryBuilder();
            qb.whereOr(ContactDao.Properties.ContactId.in(ids), ContactDao.Properties.UserId.in(ids));
            for (ContactRecord contact : qb.list()) {
                // Each IM id is kept once, in first-seen order, and contacts without one are
                // skipped.
                if (!TextUtils.isEmpty(contact.getImpId()) && !presenceIds.contains(contact.getImpId())) {
                    presenceIds.add(contact.getImpId());
                }
            }
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
        return presenceIds;
    }

    /**
     * Deletes every stored message (limited mode keeps none).
     */
    public void deleteAllMessages() {
        try {
            ensureOpen();
            daoSession.getMessageDao().deleteAll();
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
    }

    /**
     * Empties every table of the user's database and closes it, as signing out does.
     */
    public void clearAll() {
        try {
            ensureOpen();
            // Each DAO the session knows is emptied in turn. A failure stops the loop, but
            // closeConnections still runs because it sits outside the try.
            for (AbstractDao<?, ?> dao : daoSession.getAllDaos()) {
                dao.deleteAll();
            }
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        }
        closeConnections();
    }

    /**
     * Thrown only from openDatabase when the encrypted open fails. As an SQLiteException subtype
     * it fits that method's declared throws, and ensureOpen catches it to set the corrupted state.
     */
    private class CorruptDatabaseException extends android.database.sqlite.SQLiteException {

        public CorruptDatabaseException(final String error) {

            super(error);

        }
    }
}
