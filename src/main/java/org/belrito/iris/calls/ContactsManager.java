/*
 * Keeps the app's contacts in step across four places: an in-memory lookup cache, the local
 * database reached through the application's DatabaseManager, directory searches, and a contact
 * storage XML document held both locally and on the server. Lookups try the cache and the database
 * first. On a miss they start a background server lookup whose result is cached, saved and
 * announced to content observers after a short delay on the main thread. Favourite, group and
 * membership edits each run on a worker thread that opens a transaction on a database copy,
 * rewrites one element of the stored XML in a SAX pass, uploads it and blocks on storageLock until
 * the upload callback wakes it. The worker commits only on success. Converters move data between
 * ChatContact and ContactRecord using integer communication type codes that the XML parser, the
 * XML builder and the converters share; vCard beans are parsed, their avatars written as PNG files
 * and the beans saved.
 */
package org.belrito.iris.calls;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import android.util.Xml;

import androidx.annotation.NonNull;

import ca.bell.btcmobile.R;

import com.belrito.android.util.AppLog;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.FavoriteRecord;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.xsilibrary.model.ChatContact;
import com.belrito.android.xsilibrary.contact.DirectorySearchListener;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.async.BitmapCache;
import org.belrito.iris.datamodel.Contact;
import org.belrito.iris.datamodel.ErrorInfo;
import org.belrito.iris.datamodel.db.ContactAddress;
import org.belrito.iris.datamodel.db.ContactDetails;
import org.belrito.iris.datamodel.db.ContactNumber;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.ContactStorage;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.http.HttpResponseListener;
import org.belrito.iris.listener.QueryResultListener;
import org.belrito.iris.listener.SearchResultsListener;
import org.belrito.iris.util.DateFormatter;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;
import org.greenrobot.greendao.DaoException;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * ContactsManager
 * ContactsManager is manages all the contacts and friends information
 */
public class ContactsManager {
    /**
     * Besides tagging log lines, this string is the monitor that saveContactStorage and
     * saveContactInfosToDb lock on, so their bulk contact saves in this class never run at the
     * same time. Because it is a string literal, it is the same object anywhere else the same text
     * is used as a lock.
     */
    private static final String TAG = "ContactsManager";

    // All the simple contacts search is held here
    private SearchTask searchTask;
    // Contact support variables
    private ChatContact profileContactInfo;
    /**
     * Profile of the logged-in user, set by setOwnContactInfo from loadOwnContact. isSameContact
     * reads only this field, so it answers false until the field is set. getOwnContactInfo falls
     * back to the database while it is null.
     */
    private ChatContact ownContactInfo;
    /**
     * One map holds jids, normalized numbers, impIds, user ids and lookup queries as keys.
     * It is created with the manager and synchronized, as background fetches also write to it.
     * A key mapped to null counts as a miss.
     */
    private Map<String, ContactRecord> contactCache = Collections.synchronizedMap(new HashMap<String, ContactRecord>());

    /**
     * Ids whose background lookup is running. fetchContactAsync starts a thread only when an id is
     * absent here or mapped to false, and the thread removes the id when it ends. Repeated misses
     * for the same id while a lookup runs therefore do not queue more threads.
     */
    private Map<String, Boolean> pendingLookups = Collections.synchronizedMap(new HashMap<String, Boolean>());
    // Lock used to wait for the contact storage response
    Object storageLock = new Object();
    // Caches the first directory result for a looked up number
    private DirectorySearchListener numberLookupListener = new DirectorySearchListener() {
        @Override
        public void onSearchCompleted(ArrayList<ChatContact> results, String query) {
            // Only onSearchCompleted acts, and only the first result is used. A null or empty
            // list, a failed search or a partial update leaves the cache and call log as they are.
            if (results != null && results.size() > 0) {
                ChatContact contactInfo = results.get(0);
                // toContact merges the result into any database record with the same jid or user
                // id, so the name and details below come from that merged record. It returns null
                // when the manager has no context, which skips everything below.
                ContactRecord record = ContactsManager.getInstance().toContact(contactInfo);
                if (record != null) {
                    // Cached under the query string itself, so a later getCachedContact with
                    // exactly the same number text hits this entry.
                    ContactsManager.getInstance().cacheContactInfo(contactInfo, query);

                    String name = Utils.getContactName(record);
                    String jid = record.getJid();
                    String details = Utils.getContactDetails(record);

                    // A jid lets HttpManager queue a fetch for that contact; a result found only
                    // by number, with no jid, skips it.
                    if (!TextUtils.isEmpty(jid))
                        HttpManager.getInstance().queueContactFetch(jid);

                    // The call log entry is keyed by the searched number and is written only when
                    // a display name can be derived from the record.
                    if (!TextUtils.isEmpty(name))
                        CallLogManager.getInstance().putEntry(query, name, jid, details);
                }
            }
        }

        @Override
        public void onSearchFailed(XsiException e) {
        }

        @Override
        public void onSearchUpdated(ArrayList<ChatContact> results, String query, DirectoryType source, int count) {
        }
    };
    /**
     * Application context given to the constructor. clearInstance sets it to null, after which the
     * methods that check it return null, false or nothing.
     */
    Context context;
    /**
     * Main-thread handler used to post search tasks and delayed change notifications. getInstance
     * treats a null handler as a broken manager and builds a new one.
     */
    Handler mainHandler;


    /**
     * Singleton built lazily by getInstance and reset to null by clearInstance.
     */
    private static ContactsManager instance;

    /**
     * Constructor
     *
     * @param context Application context
     */
    private ContactsManager(Context context) {

        // If creating the handler throws, the error is logged and mainHandler stays null, so the
        // next getInstance call replaces this instance.
        try {
            this.context = context;
            mainHandler = new Handler(Looper.getMainLooper());
        } catch (Exception e) {
            AppLog.logException(TAG, e.getMessage(), e);
        }

    }

    /**
     * Simple contacts search task. All the searches are held in this search task
     */
    public class SearchTask implements Runnable {
        private String query;
        private SearchResultsListener resultListener;
        private Context context;
        private boolean localSearch;
        /**
         * Passed unchanged to fetchContactsFromServer. When Utils.isUmsDirectoryEnabled is true,
         * -1 there becomes an unlimited search and other values of zero or below become 1.
         */
        private int limit;

        /**
         * May be null; when Utils.isUmsDirectoryEnabled is false, fetchContactsFromServer then
         * searches every source from getEnabledSources.
         */
        private List<DirectoryType> sources;

        /**
         * Simple search task.
         *
         * @param context        Application context
         * @param query          simple contacts search query
         * @param resultListener simple contacts search results listener
         */
        SearchTask(Context context, String query, List<DirectoryType> sources, SearchResultsListener resultListener, boolean localSearch, int limit) {

            this.context = context;
            this.query = query;
            this.resultListener = resultListener;
            this.localSearch = localSearch;
            this.limit = limit;
            this.sources = sources;
        }

        @Override
        public void run() {

            // The task is posted on the main handler so that searchContacts can still cancel it
            // with removeCallbacks before it runs. Once run, it moves the database and network
            // work to a new thread and the main thread is not held up.
            new Thread("searchDirectory") {
                @Override
                public void run() {

                    // Local matches go to onDbSearchCompleted before the server query starts, so
                    // the listener gets local results first. toContactInfoList marks each of them
                    // with source 2.
                    if (localSearch) {
                        DatabaseManager database = ((IrisApp) context.getApplicationContext()).getDatabase();
                        if (database != null) {
                            List<ContactRecord> contacts = database.searchContacts(query);
                            ArrayList<ChatContact> results = ContactsManager.getInstance().toContactInfoList(contacts);
                            resultListener.onDbSearchCompleted(results, query);
                        }
                    }
                    // Offline, the listener still gets an empty enterprise update followed by an
                    // empty completion for the same query. A search with a listener therefore ends
                    // with onSearchCompleted even without a network.
                    if (NetworkUtils.getInstance().isConnected(context))
                        ContactsManager.getInstance().fetchContactsFromServer(query, sources, resultListener, limit, false);
                    else {
                        if (resultListener != null) {
                            resultListener.onSearchUpdated(new ArrayList<ChatContact>(), query, DirectoryType.ENTERPRISE, 0);
                            resultListener.onSearchCompleted(new ArrayList<ChatContact>(), query);
                        }

                    }
                }
            }.start();

        }
    }

    /**
     * Sets own contact info for the logged in user
     *
     * @param contactInfo own user profile information
     */
    public void setOwnContactInfo(ChatContact contactInfo) {

        // Nothing else happens here. loadOwnContact calls this with the profile it resolved, and
        // isSameContact and getOwnContactInfo read the stored value afterwards.
        this.ownContactInfo = contactInfo;
    }

    /**
     * Gets own contact info for the logged in user
     */
    public ChatContact getOwnContactInfo() {

        // When no profile was set, the session's impId and then its userId are tried against the
        // database. A found record is converted and returned but not stored in ownContactInfo, so
        // every call repeats the queries until setOwnContactInfo runs. With no session profile or
        // no match the result is null.
        if (ownContactInfo == null) {
            DatabaseManager database = ((IrisApp) context.getApplicationContext()).getDatabase();
            if (database != null) {
                ContactRecord record = null;

                UserProfileData profileData = XsiSessionManager.getInstance().getUserProfileData();

                if (profileData != null) {
                    if (!TextUtils.isEmpty(profileData.getImpId()))
                        record = database.findContact(profileData.getImpId());

                    if (record == null && !TextUtils.isEmpty(profileData.getUserId())) {
                        record = database.findContact(profileData.getUserId());
                    }

                    if (record != null) {
                        return toContactInfo(record);
                    }
                }
            }
        }

        return ownContactInfo;
    }

    /**
     * Checks if this is the logged in user
     *
     * @param contactInfo the contact to compare with
     * @return true if this is the logged in user
     */
    public boolean isSameContact(ChatContact contactInfo) {

        // Jids are compared first and, failing that, user ids, both ignoring case and both only
        // when non-empty. Example: own jid "Ann@host" and a contact jid "ann@host" give true. Two
        // contacts with empty jids and empty user ids give false.
        if (ownContactInfo != null && contactInfo != null) {
            if (!TextUtils.isEmpty(ownContactInfo.getJid())
                    && !TextUtils.isEmpty(contactInfo.getJid())
                    && ownContactInfo.getJid().equalsIgnoreCase(contactInfo.getJid()))
                return true;

            return !TextUtils.isEmpty(ownContactInfo.getUserId())
                    && !TextUtils.isEmpty(contactInfo.getUserId())
                    && ownContactInfo.getUserId().equalsIgnoreCase(contactInfo.getUserId());
        }

        return false;
    }

    /**
     * Checks contacts cache
     *
     * @param id contact id
     * @return found contact
     */
    public ContactRecord getCachedContact(String id) {

        // Reads the cache only and never queries the database or the server. An empty id, an
        // absent key and a key cached with a null value all give null.
        if (TextUtils.isEmpty(id))
            return null;

        if (contactCache == null) {
            contactCache = new HashMap<>();

            return null;
        } else
            return contactCache.get(id);
    }

    /**
     * Queries contact from database
     *
     * @param jid contact jid
     * @return found contact
     */
    public ContactRecord lookupContact(String jid) {

        // Order: the cache, then the database by jid, then the database by the normalized form of
        // the same string, so a caller can pass a phone number in place of a jid. Only hits are
        // cached, under the exact string given. A miss is not remembered and queries the database
        // again next time.
        if (TextUtils.isEmpty(jid))
            return null;

        if (contactCache == null) {
            contactCache = new HashMap<>();
        } else {
            ContactRecord cachedContactRecord = contactCache.get(jid);
            if (cachedContactRecord != null) {
                return cachedContactRecord;
            }
        }

        DatabaseManager mDatabase = null;
        if (context != null)
            mDatabase = ((IrisApp) context.getApplicationContext()).getDatabase();

        ContactRecord record = null;
        if (mDatabase != null) {
            record = mDatabase.findContact(jid);
            // findContactByNumber gets the normalized string and true as its second argument, the
            // same call lookupContactByNumber makes.
            if (record == null)
                record = mDatabase.findContactByNumber(Utils.normalizeNumber(jid), true);
        }

        if (record != null) {
            contactCache.put(jid, record);

            return record;
        } else {
            return null;
        }
    }

    /**
     * Queries contact from database
     *
     * @param number contact number
     * @return found contact
     */
    public ContactRecord lookupContactByNumber(String number) {

        if (TextUtils.isEmpty(number))
            return null;

        // Normalizing before the cache read makes differently formatted copies of one number share
        // a single cache key. updateCacheEntry normalizes the same way, so its replacements land
        // on these keys.
        number = Utils.normalizeNumber(number);

        if (contactCache == null) {
            contactCache = new HashMap<>();
        } else {
            ContactRecord cachedContactRecord = contactCache.get(number);
            if (cachedContactRecord != null) {
                return cachedContactRecord;
            }
        }

        DatabaseManager mDatabase = null;
        if (context != null)
            mDatabase = ((IrisApp) context.getApplicationContext()).getDatabase();

        ContactRecord record = null;
        if (mDatabase != null) {
            // Unlike lookupContact, no jid query is made here; only the number search is tried.
            record = mDatabase.findContactByNumber(number, true);
        }

        if (record != null) {
            contactCache.put(number, record);
            return record;
        } else {
            return null;
        }
    }

    /**
     * Queries contact from database
     *
     * @param impId contact private id
     * @return found contact
     */
    public ContactRecord lookupContactByKey(String impId) {

        // Same cache-then-database pattern as lookupContact, but the database is queried through
        // findContactByVCard with the impId, and hits are cached under that impId.
        if (TextUtils.isEmpty(impId))
            return null;

        if (contactCache == null) {
            contactCache = new HashMap<>();
        } else {
            ContactRecord cachedContactRecord = contactCache.get(impId);
            if (cachedContactRecord != null) {
                return cachedContactRecord;
            }
        }

        DatabaseManager mDatabase = null;
        if (context != null)
            mDatabase = ((IrisApp) context.getApplicationContext()).getDatabase();

        ContactRecord record = null;
        if (mDatabase != null) {
            record = mDatabase.findContactByVCard(impId);
        }

        if (record != null) {
            contactCache.put(impId, record);
            return record;
        } else {
            return null;
        }
    }

    /**
     * Queries contact from database
     *
     * @param impId Contact impId
     * @return ContactInfo
     */
    public ContactRecord
    findContactByImpId(String impId) {

        // A miss here starts a background fetch by impId through fetchContactAsync and returns
        // null at once.
        return findContact(impId, SearchType.IMP_ID);
    }

    /**
     * Looks up contact details
     *
     * @param id Search id
     * @param st Search type
     * @return Contact record
     */
    public ContactRecord findContact(final String id, SearchType st) {

        // Checks the database first and the cache second, the reverse of the lookup methods. A
        // database hit refreshes the cache entry, and a cache-only entry, such as one stored by a
        // number search, is written to the database. With neither, a background fetch starts and
        // null is returned now; the caller learns of the result through notifyContactChanged(id).
        // Example: an unknown id returns null, the fetch saves the record, and the next call finds
        // it in the database.
        if (TextUtils.isEmpty(id))
            return null;

        ContactRecord record = null;
        // Precondition: context must be set, as this method reads it without a check.
        DatabaseManager mDatabase = ((IrisApp) context.getApplicationContext()).getDatabase();
        if (mDatabase != null) {
            record = mDatabase.findContact(id);
        }

        if (contactCache == null) {
            contactCache = new HashMap<>();
        }

        if (record != null) {
            contactCache.put(id, record);

            return record;
        }

        if (contactCache != null) {
            ContactRecord cachedContactRecord = contactCache.get(id);
            if (cachedContactRecord != null) {

                // Saving stamps lastUpdated and stores the cached record, so the next call for
                // this id takes the database branch above.
                saveContactToDb(cachedContactRecord);

                return cachedContactRecord;
            }
        }

        // The search type passed in chooses which lookup the worker thread makes.
        fetchContactAsync(id, st, false);

        return null;
    }

    /**
     * Runs the lookup on a new thread so the caller is never blocked. The result reaches callers
     * only through the cache, the database and a change notification.
     */
    public void fetchContactAsync(final String id, final SearchType type, boolean isDirectorySearch) {
        if (pendingLookups == null)
            pendingLookups = new HashMap<>();

        Boolean lookup = pendingLookups.get(id);
        // Both a missing entry and false allow a new lookup; the worker removes the entry rather
        // than setting it to false.
        if (lookup == null || lookup == false) {
            // Queues the contact for lookup in a separate thread so that the current thread is not blocked.
            pendingLookups.put(id, true);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ContactRecord record = null;
                    ChatContact contact = null;
                    // IMP_ID, NUMBER and USER_ID each map to a session lookup by that kind of id.
                    // COMBINATION_SEARCH instead takes the first local database match from
                    // queryFirstContact and makes no server call. Any other type leaves both
                    // contact and record null.
                    if (type == SearchType.IMP_ID)
                        contact = XsiSessionManager.getInstance().lookupContactDetail(id);
                    else if (type == SearchType.NUMBER)
                        contact = XsiSessionManager.getInstance().lookupContactByNumber(id);
                    else if (type == SearchType.USER_ID)
                        contact = XsiSessionManager.getInstance().lookupContactById(id);
                    else if (type == SearchType.COMBINATION_SEARCH)
                        record = ContactsManager.getInstance().queryFirstContact(id);


                    // A server result is merged into any matching database record by toContact.
                    // For COMBINATION_SEARCH the record is already set and contact stays null.
                    if (contact != null)
                        record = toContact(contact);

                    // The result is cached even when it is null, so a failed lookup leaves a null
                    // entry, which the lookup methods treat as a miss.
                    contactCache.put(id, record);

                    // Only a found record is saved and announced. notifyContactChanged posts a
                    // change carrying this id about 100 ms later on the main thread.
                    if (record != null) {
                        saveContactToDb(record);
                        notifyContactChanged(id);
                    }

                    // Clearing the flag lets a later miss for the same id start a fresh lookup.
                    pendingLookups.remove(id); //remove the id after lookup is complete
                }

            });
            thread.start();
        }
    }

    /**
     * Caching contact entry
     *
     * @param contact contact data
     * @param lookup  contact lookup key
     */
    public void cacheContactInfo(ChatContact contact, String lookup) {

        // A null contact, or a manager with no context, makes toContact return null, which
        // cacheContact ignores.
        ContactRecord record = toContact(contact);
        cacheContact(record, lookup);
    }

    /**
     * Caching contact entry from DB
     *
     * @param contact contact data
     * @param lookup  contact lookup key
     */
    public void cacheContact(ContactRecord contact, String lookup) {

        if (contactCache == null)
            contactCache = new HashMap<>();

        // Null records are not cached here, unlike the null entries fetchContactAsync writes.
        if (contact != null)
            contactCache.put(lookup, contact);
    }

    /**
     * Queries contact from database
     *
     * @param jid contact jid
     * @return found contact
     */
    public ContactRecord queryContact(String jid) {

        // Database only: the cache is neither read nor filled. A null context, a null database or
        // no match all give null.
        if (context == null)
            return null;

        DatabaseManager mDatabase = ((IrisApp) context.getApplicationContext()).getDatabase();
        if (mDatabase == null)
            return null;

        ContactRecord record = null;

        record = mDatabase.findContact(jid);

        return record;
    }

    /**
     * Queries contact from database
     *
     * @param query query
     * @return found contact
     */
    public ContactRecord queryFirstContact(String query) {

        if (context == null)
            return null;

        DatabaseManager mDatabase = ((IrisApp) context.getApplicationContext()).getDatabase();
        if (mDatabase == null)
            return null;

        // Returns the first match in the order searchContactsExcludingSelf gives, with the user's
        // own record excluded; a null or empty result gives null. fetchContactAsync uses this for
        // COMBINATION_SEARCH.
        List<ContactRecord> contacts = mDatabase.searchContactsExcludingSelf(query);

        if (contacts != null && contacts.size() > 0)
            return contacts.get(0);
        else
            return null;
    }

    /**
     * Parses a Favorite XML from the Contact Storage
     *
     * @param parser XML Pull parser
     * @return Favorite
     * @throws XmlPullParserException XmlPullParserException
     * @throws IOException            IOException
     */
    private FavoriteRecord parseFavourite(
            XmlPullParser parser)
            throws XmlPullParserException, IOException {
        // Precondition: the parser is on a favourite start tag. Its id and q attributes are read,
        // with 0 passed to Utils.parseInt as the fallback sequence. Events are then skipped until
        // the next one named favourite, the end tag, which leaves the parser there for the
        // caller's next(). Example: <favourite q="2" id="17"/> gives contact id "17" and sequence
        // 2.
        int eventType = parser.getEventType();
        FavoriteRecord favourite = new FavoriteRecord();

        if (parser.getName().equalsIgnoreCase("favourite")) {

            favourite.setContactId(parser.getAttributeValue(null, "id"));
            favourite.setSequence(Utils.parseInt(parser.getAttributeValue(null, "q"), 0));
        }

        // Stepping past the start tag first matters, because the loop stops at the first event
        // named favourite, and that would otherwise be the start tag itself.
        parser.next();

        while (eventType != XmlPullParser.END_DOCUMENT &&
                !"favourite".equalsIgnoreCase(parser.getName())) {

            eventType = parser.next();
        }

        return favourite;
    }

    /**
     * Parses a Contact Group XML from Contact Storage
     *
     * @param parser XML Pull parser
     * @return List of Groups
     * @throws XmlPullParserException XmlPullParserException
     * @throws IOException            IOException
     */
    private Group parseGroup(
            XmlPullParser parser)
            throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();
        Group group = new Group();

        // Only a start tag named group fills the name, id and order. q becomes the order, with 0
        // as the parseInt fallback.
        if (parser.getName().equalsIgnoreCase("group")) {
            group.setName(parser.getAttributeValue(null, "display_name"));
            group.setId(parser.getAttributeValue(null, "id"));
            group.setOrder(Utils.parseInt(parser.getAttributeValue(null, "q"), 0));
        }

        // Moving past the start tag first keeps the loop below from stopping at once on the group
        // tag itself.
        parser.next();

        List<GroupMember> grpMembers = new ArrayList<GroupMember>();

        // Stops at the first event named group, the end tag, so member elements inside are
        // collected and the parser is left on </group>. Example: <group q="1" display_name="Team"
        // id="5"><member id="17"/><member id="18"/></group> gives group 5 with order 1 and two
        // members, pointing to contacts 17 and 18.
        while (eventType != XmlPullParser.END_DOCUMENT &&
                !"group".equalsIgnoreCase(parser.getName())) {

            if (parser.getEventType() == XmlPullParser.START_TAG) {

                if (parser.getName().equalsIgnoreCase("member")) {
                    String memberId = parser.getAttributeValue(null, "id");

                    GroupMember gm = new GroupMember();
                    // Each member row carries the group id from the start tag and the member's id
                    // attribute as its contact id. pushGroupsToServer writes that same value back
                    // as the member id.
                    gm.setGroupId(group.getId());
                    gm.setContactId(memberId);

                    grpMembers.add(gm);
                }
            } else if (parser.getEventType() == XmlPullParser.TEXT) {

                parser.getText();

            } else {

                eventType = parser.getEventType();
            }

            eventType = parser.next();
        }

        group.setMembers(grpMembers);

        return group;
    }


    /**
     * Parses a Contact XML from the Contact Storage
     *
     * @param parser XML Pull parser
     * @return ContactRecord
     * @throws XmlPullParserException XmlPullParserException
     * @throws IOException            IOException
     */
    private ContactRecord parseContact(
            XmlPullParser parser)
            throws XmlPullParserException, IOException {
        // <contact id="...">
        // <display_name>...</display_name>
        // <first_name>...</first_name>
        // <last_name>...</last_name>
        // <title>Title</title>
        // <hiragana_first_name>...</hiragana_first_name>
        // <hiragana_last_name>...</hiragana_last_name>
        // <location>Location</location>
        // <department>Department</department>
        // <web>Web</web>
        // <email>...</email>
        // <group_id>...</group_id>
        // <communication type="home_phone">...</communication>
        // <communication type="work_phone">...</communication>
        // <communication type="extension_number">...</communication>
        // <communication type="bw_userid">...</communication>
        // <communication type="conference_number">..</communication>
        // <communication type="mobile_phone">...</communication>
        // <communication type="pager">...</communication>
        // <communication type="jid">...</communication>
        // <communication type="sip">...</communication>
        // <street>...</street>
        // <city>...</city>
        // <region>...</region>
        // <postal_code>...</postal_code>
        // <country>...</country>
        // </contact>

        AppLog.logVerbose(TAG, "Parsing Contact XML from private Storage Data");

        // A record, its details, its address and its number list are filled while walking the
        // element. They are joined at the end, once the impId that keys them is known.
        ContactRecord contact = new ContactRecord();
        ContactDetails details = new ContactDetails();
        ContactAddress address = new ContactAddress();
        List<ContactNumber> numbers = new ArrayList<ContactNumber>();
        // Name of the element whose text is expected next. Any end tag clears it, so whitespace
        // between elements is not taken as a value.
        String cdata = null;


        // The XML id attribute becomes the contact id; the impId is chosen only after every child
        // has been read.
        contact.setContactId(parser.getAttributeValue(null, "id"));
        String bwUserId = null;

        int eventType = parser.getEventType();
        parser.next();

        // Stops at the first event named contact, the closing tag, and leaves the parser there for
        // the outer loop in parseContactStorage.
        while (eventType != XmlPullParser.END_DOCUMENT && !"contact".equalsIgnoreCase(parser.getName())) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {

                String start = parser.getName();
                cdata = start;

                // Communication values are read here by pulling the next event directly, not
                // through the TEXT branch below. cdata is set to communication, which matches no
                // name there.
                if (start.equalsIgnoreCase("communication")) {

                    String type = parser.getAttributeValue(null, "type");
                    String pin1 = parser.getAttributeValue(null, "pin1");
                    String pin2 = parser.getAttributeValue(null, "pin2");

                    // Without a type the element is skipped. Its text arrives later at the TEXT
                    // branch with cdata set to communication and is ignored.
                    if (type == null) {
                        eventType = parser.next();
                        continue;
                    }


                    parser.next();
                    String cons = parser.getText();

                    ContactNumber number = new ContactNumber();
                    int commType;

                    // Type codes shared with buildCommunications and toContactInfo: home 0, jid 1,
                    // work 2, conference 3, extension 4, bw_userid 5, sip 7, mobile 8, pager 9,
                    // and -1 for anything else. Example: type="mobile_phone" gives 8, which
                    // toContactInfo maps to the mobile phone.
                    if ("work_phone".equalsIgnoreCase(type))
                        commType = 2;
                    else if ("home_phone".equalsIgnoreCase(type))
                        commType = 0;
                    else if ("extension_number".equalsIgnoreCase(type))
                        commType = 4;
                    else if ("bw_userid".equalsIgnoreCase(type))
                        commType = 5;
                    else if ("conference_number".equalsIgnoreCase(type)) {
                        commType = 3;

                    } else if ("jid".equalsIgnoreCase(type)) {
                        // A jid sets both jid and impId and is not stored as a number, because
                        // buildContactsXml writes the jid from the record's own field.
                        commType = 1;
                        contact.setJid(cons);
                        contact.setImpId(cons);
                    } else if ("sip".equalsIgnoreCase(type)) {
                        // A sip value also sets impId, but only until the check after the loop,
                        // which replaces impId whenever no jid was read. Sip entries are also kept
                        // as numbers of type 7.
                        commType = 7;
                        contact.setImpId(cons);
                    } else if ("mobile_phone".equalsIgnoreCase(type))
                        commType = 8;
                    else if ("pager".equalsIgnoreCase(type))
                        commType = 9;
                    else
                        commType = -1;

                    // Every non-jid entry is kept with its pins, including unknown types, which
                    // are stored as -1.
                    if (commType != 1) {
                        number.setType(commType);
                        number.setNumber(cons);
                        number.setPin1(pin1);
                        number.setPin2(pin2);

                        numbers.add(number);

                        // The bw_userid value is remembered as a fallback impId for the step after
                        // the loop.
                        if (commType == 5)
                            bwUserId = number.getNumber();
                    }
                }
            } else if (parser.getEventType() == XmlPullParser.TEXT) {
                // The element name set at the start tag picks the field for this text. group_id
                // and any names not listed are dropped.
                if (cdata != null) {

                    String cons = parser.getText();

                    if (cdata.equalsIgnoreCase("display_name")) {
                        contact.setDisplayName(cons);
                    } else if (cdata.equalsIgnoreCase("group_id")) {
                        // group_id is not stored
                    } else if (cdata.equalsIgnoreCase("first_name")) {
                        contact.setFirstName(cons);
                    } else if (cdata.equalsIgnoreCase("hiragana_first_name")) {
                        details.setHiraganaFirstName(cons);
                    } else if (cdata.equalsIgnoreCase("last_name")) {
                        contact.setLastName(cons);
                    } else if (cdata.equalsIgnoreCase("hiragana_last_name")) {
                        details.setHiraganaLastName(cons);
                    } else if (cdata.equalsIgnoreCase("email")) {
                        contact.setEmail(cons);
                    } else if (cdata.equalsIgnoreCase("title")) {
                        details.setTitle(cons);
                    } else if (cdata.equalsIgnoreCase("location")) {
                        details.setLocation(cons);
                    } else if (cdata.equalsIgnoreCase("department")) {
                        details.setDepartment(cons);
                    } else if (cdata.equalsIgnoreCase("web")) {
                        details.setWeb(cons);
                    } else if (cdata.equalsIgnoreCase("street")) {
                        address.setStreet(cons);
                    } else if (cdata.equalsIgnoreCase("postal_code")) {
                        address.setPostalCode(cons);
                    } else if (cdata.equalsIgnoreCase("city")) {
                        address.setCity(cons);
                    } else if (cdata.equalsIgnoreCase("region")) {
                        address.setRegion(cons);
                    } else if (cdata.equalsIgnoreCase("country")) {
                        address.setCountry(cons);
                    } else if (cdata.equalsIgnoreCase("state")) {
                        address.setState(cons);
                    }
                }

            } else if (parser.getEventType() == XmlPullParser.END_TAG) {
                // Clearing on every end tag keeps text between sibling elements from being
                // assigned to the element before it.
                cdata = null;
            }
            eventType = parser.next();
        }

        // impId choice: the jid, which was already copied into impId; otherwise the bw_userid;
        // otherwise the id attribute. Example: <contact id="42"> with only a bw_userid of "u1"
        // gets impId "u1". With neither a jid nor a bw_userid it gets "42".
        if (TextUtils.isEmpty(contact.getJid())) {
            if (TextUtils.isEmpty(bwUserId))
                contact.setImpId(contact.getContactId());
            else
                contact.setImpId(bwUserId);
        }

        // Details, address and numbers are keyed by the impId, not by the XML id attribute.
        String contactId = contact.getImpId();

        details.setContactId(contactId);

        address.setContactId(contactId);

        for (ContactNumber n : numbers) {
            n.setContactId(contactId);
        }

        contact.setDetails(details);
        contact.setAddress(address);
        contact.setNumbers(numbers);

        return contact;
    }

    /**
     * Parses a XML Document that represents the Contact Store
     *
     * @param contactStorageStr Base64 encoded contact storage XML
     * @return Parsed contact storage
     * @throws Exception Prevents the parse from continuing when an exception
     *                   occurs in this method
     */
    public ContactStorage parseContactStorage(String contactStorageStr) throws Exception {
        // Empty input gives null rather than an empty storage.
        if (TextUtils.isEmpty(contactStorageStr))
            return null;


        AppLog.logVerbose(TAG, "Parsing Private Contact Storage Data");


        ContactStorage contactStorage = new ContactStorage();
        List<ContactRecord> contacts = new ArrayList<>();
        List<Group> grps = null;
        List<FavoriteRecord> favs = null;


        byte[] responseData;

        try {
            // Base64 input is decoded. If decoding throws, for example on plain XML that is not
            // Base64, the raw string's bytes are parsed instead.
            responseData = Base64.decode(contactStorageStr.getBytes(), Base64.NO_WRAP);
            String responseStr = new String(responseData);
            if (responseStr.indexOf(65533) != -1) { //If the file is not encoded as UTF-8 we need to read in as ISO_8859_1 instead
                // Each byte is read as an ISO-8859-1 character and written back in the platform
                // default charset, UTF-8 on Android, which the reader below expects. Example: the
                // single byte 0xE9, an e with acute accent in ISO-8859-1, becomes the two bytes C3
                // A9, which read back as the same letter.
                responseData = new String(responseData, StandardCharsets.ISO_8859_1).getBytes();
            }
        } catch (Exception e) {
            responseData = contactStorageStr.getBytes();
        }

        boolean parsed = false;

        try {
            if (responseData != null && responseData.length > 0) {
                XmlPullParserFactory pullParserFactory;

                pullParserFactory = XmlPullParserFactory.newInstance();
                pullParserFactory.setNamespaceAware(true);

                // Because input is given as a Reader, the bytes are read as UTF-8 whatever
                // encoding the XML declaration names.
                XmlPullParser parser = pullParserFactory.newPullParser();

                InputStreamReader streamReader = new InputStreamReader(
                        new ByteArrayInputStream(responseData), StandardCharsets.UTF_8);

                parser.setInput(streamReader);

                int eventType = parser.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // The contacts, groups and favourites tags each start a fresh list; a document
                    // without groups or favourites leaves those lists null. Group and favourite
                    // elements need their container tag earlier in the document, since they are
                    // added to those lists.
                    if (eventType == XmlPullParser.START_TAG) {
                        if (parser.getName().equalsIgnoreCase("contacts")) {
                            contacts = new ArrayList<ContactRecord>();
                        } else if (parser.getName().equalsIgnoreCase("contact")) {
                            // parseContact consumes every event through </contact>, so the next()
                            // below resumes after the whole element. The same holds for parseGroup
                            // and parseFavourite.
                            contacts.add(parseContact(parser));
                        } else if (parser.getName().equalsIgnoreCase("groups")) {
                            grps = new ArrayList<Group>();
                        } else if (parser.getName().equalsIgnoreCase("favourites")) {
                            favs = new ArrayList<FavoriteRecord>();
                        } else if (parser.getName().equalsIgnoreCase("group")) {
                            grps.add(parseGroup(parser));
                        } else if (parser.getName().equalsIgnoreCase("favourite")) {
                            favs.add(parseFavourite(parser));
                        }
                    }

                    eventType = parser.next();
                }
                // Set only when bytes were present and the walk reached the end of the document. A
                // parser error propagates to the caller, and then nothing is saved.
                parsed = true;
            }
        } catch (Exception e1) {
            throw e1;
        }

        if (parsed) {
            contactStorage.setContacts(contacts);
            contactStorage.setGroups(grps);
            contactStorage.setFavourites(favs);

            // The decoded bytes are kept locally, and syncContactStorage later reloads them with
            // Utils.loadContactStorage as the base document it rewrites. When nothing was parsed,
            // no lists are set on the returned storage and nothing is saved.
            Utils.saveContactStorage(responseData);
        }

        return contactStorage;
    }

    /**
     * Clear contact cache data method
     */
    public void clearCache() {

        // Drops every cached key, hits and null misses alike; the database is untouched.
        if (contactCache != null)
            contactCache.clear();
    }

    /**
     * Does nothing without a context or a database. The record is stamped with the current time in
     * milliseconds, as a string, before it is saved.
     */
    public void saveContactToDb(ContactRecord contactRecord) {

        if (context == null)
            return;

        AppLog.logVerbose(TAG, "Updating contact to DB");
        DatabaseManager mDatabase = ((IrisApp) context.getApplicationContext()).getDatabase();
        if (mDatabase != null) {
            contactRecord.setLastUpdated("" + System.currentTimeMillis());
            mDatabase.saveContact(contactRecord);
        }
    }

    /**
     * Notify contact cache is changed.
     */
    public void notifyAllContactsChanged() {

        // A null id makes notifyContactChanged dispatch the plain update URI, with no contactId
        // query parameter.
        notifyContactChanged(null);
    }

    /**
     * Notify contact cache is changed.
     */
    public void notifyContactChanged(final String contactId) {

        // The change is dispatched 100 ms later on the main thread through the database's
        // dispatchChange, which reaches observers added by registerContentObserver. With an id,
        // the resource string is appended as a path segment and the id as a contactId query
        // parameter, so an observer can tell which contact changed. Example: id "17" yields a URI
        // whose contactId parameter reads 17.
        if (context != null) {
            try {
                final DatabaseManager mDatabase = ((IrisApp) context.getApplicationContext()).getDatabase();
                if (mDatabase != null) {

                    mainHandler.postDelayed(new Runnable() {
                        public void run() {
                            // context is checked again because clearInstance may have cleared it
                            // during the delay.
                            if (context != null) {

                                Uri contactsUri = Uri.parse(context.getString(R.string.contactsupdate));
                                if (contactId != null) {

                                    Uri.Builder uriBuilder = new Uri.Builder();
                                    uriBuilder.appendPath(context
                                            .getString(R.string.contactsupdate));
                                    uriBuilder.appendQueryParameter("contactId",
                                            contactId);

                                    contactsUri = uriBuilder.build();
                                }

                                mDatabase.dispatchChange(false, contactsUri);
                            }
                        }
                    }, 100);

                }
            } catch (Exception e) {
                AppLog.logException(TAG, e.getMessage(), e);
            }

        }
    }

    /**
     * Gets the ContactManager Instance
     *
     * @return The singleton instance of this class
     */
    public static ContactsManager getInstance() {

        // A missing instance, or one whose handler was never created, is replaced by a new manager
        // on the context from Utils.getContext. The old instance's cache and pending lookups are
        // not carried over.
        if (instance == null || instance.mainHandler == null)
            instance = new ContactsManager(Utils.getContext());

        return instance;
    }

    /**
     * Parses the VCard bean
     *
     * @param vCardBean VCardBean
     */
    public void parseVCard(VCardBean vCardBean) {

        // The bean's vcard field holds Base64 XML. Each piece of text goes to the bean field
        // matching the element most recently opened; every end tag clears that name. CALL and CHAT
        // are Base64 once more and are decoded again, matching encodeVCard, while BINVAL stays
        // Base64 for storeAvatar. Any error is logged, and the fields set before it stay in place.
        AppLog.logVerbose(TAG, "Parsing VCard Info");

        try {
            String vcard = Utils.decodeBase64(vCardBean.getVcard());

            XmlPullParserFactory pullParserFactory;

            pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(true);

            XmlPullParser parser = pullParserFactory.newPullParser();

            parser.setInput(new StringReader(vcard));

            int eventType = parser.getEventType();
            String cdata = null;


            while (eventType != XmlPullParser.END_DOCUMENT) {

                if (eventType == XmlPullParser.START_DOCUMENT) {

                } else if (eventType == XmlPullParser.START_TAG) {
                    cdata = parser.getName();

                } else if (eventType == XmlPullParser.END_TAG) {
                    cdata = null;
                } else if (eventType == XmlPullParser.TEXT) {

                    String value = parser.getText();

                    if (cdata != null) {
                        if (cdata.equals("SIPURI")) {
                            vCardBean.setSipURI(value);

                        } else if (cdata.equals("CALL")) {

                            vCardBean.setConfCall(Utils.decodeBase64(value));

                        } else if (cdata.equals("CHAT")) {

                            // Empty CHAT text leaves chat unchanged, while CALL text is decoded
                            // even when it is empty.
                            if (!TextUtils.isEmpty(value))
                                vCardBean.setChat(Utils.decodeBase64(value));

                        } else if (cdata.equals("BINVAL")) {
                            vCardBean.setAvatar(value);
                        } else if (cdata.equals("TYPE")) {
                            vCardBean.setMimeType(value);
                        } else if (cdata.equals("PRODID")) {
                            vCardBean.setProdId(value);
                        } else if (cdata.equals("PLATFORMSELECTION")) {
                            vCardBean.setPlatformSelection(value);
                        } else if (cdata.equals("WEBEXMEETINGSURL")) {
                            vCardBean.setWebexMeetingsUrl(value);
                        }

                    }
                }

                eventType = parser.next();
            }

        } catch (Exception e) {
            AppLog.logException(TAG, e.getMessage(), e);
            AppLog.logException("VCardBean", "Error parsing vCardBean", e);
        }

    }

    /**
     * Returns at once; the contact, action, cdata and listener go to a ContactStorageTask running
     * on a new thread.
     */
    public void syncContactRemote(ContactRecord contact, String action,
                                  String cdata, HttpResponseListener listener) {

        ContactStorageTask contactStorageTask = new ContactStorageTask(this, contact, action, cdata, listener);
        Thread contactStorageTaskThread = new Thread(contactStorageTask);
        contactStorageTaskThread.start();

    }

    /**
     * Initializes VCardBeans to cached persistent storage and to local cahe
     *
     * @param beans            vCards to store
     * @param sendNotification true to notify the contact observers afterwards
     */
    public void initializeVCards(List<VCardBean> beans, final boolean sendNotification) {
        // Each bean with a vcard goes through these steps: unwrap the JSON form used for the
        // user's own vcard, parse the XML into fields, write or remove the avatar file, drop the
        // image data and save. Beans with neither vcard nor ts lose their avatar file and are
        // saved as they are. Beans with a ts but no vcard are skipped.
        AppLog.logDebug(TAG, "[ContactsManager] initializing VCards");
        try {
            if (beans != null) {
                for (VCardBean vCardBean : beans) {
                    if (vCardBean.getVcard() != null) {

                        // Must come before parseVCard, which expects the vcard field to hold the
                        // Base64 XML itself.
                        unwrapVCardJson(vCardBean);

                        parseVCard(vCardBean);

                        // The raw vcard is dropped only once a SIP URI was parsed; encodeVCard
                        // rebuilds the XML from the parsed fields.
                        if (vCardBean.getSipURI() != null)
                            vCardBean.setVcard(null);

                        storeAvatar(vCardBean);

                        // The image now lives in the file written by storeAvatar and in
                        // BitmapCache, so the saved bean holds no image data. getAvatarFile finds
                        // the file by jid.
                        vCardBean.setAvatar(null);

                        saveVCardToDb(vCardBean);
                    } else {
                        if (vCardBean.getVcard() == null && vCardBean.getTs() == null) {
                            deleteAvatar(vCardBean);
                            saveVCardToDb(vCardBean);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Errors are only propagated when a notification is requested
            if (!sendNotification)
                return;
            throw e;
        } finally {

            // The finally block runs after success and after a thrown error alike. When a
            // notification was requested, observers are told either way, 100 ms later on the main
            // thread.
            if (sendNotification) {
                mainHandler.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            DatabaseManager mDatabase = ((IrisApp) context.getApplicationContext()).getDatabase();
                            if (mDatabase != null)
                                mDatabase.dispatchChange(false,
                                        Uri.parse("observer:contactupdate"));
                        } catch (Exception e) {
                            AppLog.logException(TAG, "In intializeVCard() " + e.getLocalizedMessage(), e);
                        }
                    }
                }, 100);

            }
        }

    }

    private void unwrapVCardJson(VCardBean vCardBean) {

        // Only the logged-in user's own vcard is checked for the JSON form. If the decoded text
        // contains a brace, it is parsed as an object whose vcards array's first entry holds the
        // real vcard, still Base64, and that value replaces the field. Example:
        // {"vcards":[{"vcard":"X"}]} leaves "X" in the field. A JSON error leaves the bean
        // unchanged.
        if (!TextUtils.isEmpty(vCardBean.getJid()) && vCardBean.getJid().equalsIgnoreCase(HttpManager.getInstance().getUserJid())) {
            String vcard = Utils.decodeBase64(vCardBean.getVcard());

            if (!TextUtils.isEmpty(vcard) && vcard.contains("{")) {
                try {
                    JSONObject jsonVCards = new JSONObject(vcard);
                    JSONObject vcardBody = jsonVCards.getJSONArray("vcards").getJSONObject(0);
                    String encodedVCard = vcardBody.getString("vcard");
                    vCardBean.setVcard(encodedVCard);

                } catch (JSONException ex) {
                    AppLog.logException(TAG, "", ex);
                }
            }
        }
    }

    /**
     * Returns Avatar for the particular jid
     *
     * @param jid contact jid
     * @return file of the avatar
     */
    public File getAvatarFile(String jid) {
        // The directory comes from the VCARD_LOC preference. The exact-case name jid.png is tried
        // first, then the lowercase form. The lowercase path is returned even when neither file
        // exists, so callers check exists(); an empty jid gives null.
        File bitmapFile = null;
        if (!TextUtils.isEmpty(jid)) {
            String dir = PreferenceUtil.getString("VCARD_LOC", null);
            bitmapFile = new File(dir, jid + ".png");
            if (!bitmapFile.exists())
                bitmapFile = new File(dir, jid.toLowerCase() + ".png");
        }
        return bitmapFile;
    }

    /**
     * Removes both the avatar file and its BitmapCache entry. With no file on disk, the cache
     * entry is left as it is.
     */
    public void deleteAvatar(VCardBean vCardBean) {
        if (vCardBean == null) {
            AppLog.logDebug(TAG, "In writeAvatar() vcard is null, cannot store avatar image in device memory");
            return;
        }

        final String jid = vCardBean.getJid();
        final File bitmapFile = getAvatarFile(jid);
        if (bitmapFile != null && bitmapFile.exists()) {
            bitmapFile.delete();
            BitmapCache.getInstance(Utils.getContext()).removeAvatar(jid, true);
        } else {
            AppLog.logDebug(TAG, "Image doesnot exist to remove from cache for jid " + jid);
        }
    }

    /**
     * Writes avatar into application's private storage and create avatar object
     *
     * @param vCardBean VCardBean
     */
    private void storeAvatar(final VCardBean vCardBean) {
        // A Base64 avatar is decoded to a bitmap and written as a full-quality PNG named after the
        // exact-case jid, then put in BitmapCache with its path and size. Without avatar data or a
        // jid, the existing file is handled in the else branch below.
        if (vCardBean == null) {
            AppLog.logDebug(TAG, "In writeAvatar() vcard is null, cannot store avatar image in device memory");
            return;
        }

        AppLog.logVerbose(TAG, "Storing Avatar image in the device memory");
        String bitmapStr = vCardBean.getAvatar();
        final String jid = vCardBean.getJid();
        FileOutputStream fos = null;
        String dir = PreferenceUtil.getString("VCARD_LOC", null);
        File bitmapFile = new File(dir, jid + ".png");

        if (bitmapStr != null && jid != null) {
            byte[] decodedString = Base64.decode(bitmapStr, Base64.NO_WRAP);
            Bitmap bitmapImage = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

            // Bytes that do not decode as an image write nothing and leave any old file and cache
            // entry untouched.
            if (bitmapImage != null) {
                try {
                    fos = new FileOutputStream(bitmapFile);
                    bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    AppLog.logDebug(TAG, "savedImage " + jid);
                    BitmapCache.getInstance(Utils.getContext()).putAvatar(jid, new BitmapDrawable(null, bitmapImage),
                            bitmapFile.getAbsolutePath(), "png", bitmapFile.length());

                } catch (Exception e) {
                    AppLog.logException(TAG, e.getMessage(), e);
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            AppLog.logException(TAG, e.getLocalizedMessage(), e);
                        }
                    }
                }
            }
        } else {
            // A bean without a photo deletes the existing file and evicts it from the cache, so an
            // old avatar does not outlive a vCard that dropped it.
            if (bitmapFile.exists()) {
                bitmapFile.delete();
                BitmapCache.getInstance(Utils.getContext()).removeAvatar(jid, true);
            } else {
                AppLog.logDebug(TAG, "Image doesnot exist to remove from cache for jid " + jid);
            }
        }
    }

    /**
     * Stores the bean through the database's saveVCard; nothing happens without a context.
     */
    private void saveVCardToDb(VCardBean vCardBean) {
        if (context == null)
            return;

        AppLog.logVerbose(TAG, "Updating VCard to DB");

        DatabaseManager mDatabase = ((IrisApp) context.getApplicationContext()).getDatabase();
        mDatabase.saveVCard(vCardBean);
    }

    /**
     * Saves content to the Contact Storage Data for the current user
     *
     * @param contactStorage parsed contact storage
     */
    public void saveContactStorage(@NonNull final ContactStorage contactStorage) {

        // Applies a parsed storage to the database. Favourites are replaced, contacts are saved
        // with user ids carried over from existing rows, and the group and member tables are
        // rebuilt from the parsed groups. The time taken is logged.
        long currentTimeMillis = System.currentTimeMillis();
        DatabaseManager mDatabase = ((IrisApp) context.getApplicationContext()).getDatabase();

        List<FavoriteRecord> favs = contactStorage.getFavourites();
        // Favourites are deleted even when the parsed list is null, so a storage without a
        // favourites element leaves none locally.
        mDatabase.deleteAllOfType(FavoriteRecord.class);
        if (favs != null) {
            mDatabase.saveLists(favs);
        }

        List<Group> groups = contactStorage.getGroups();
        List<ContactRecord> newContactList = contactStorage.getContacts();

        List<ContactRecord> existingContacts = mDatabase.getAllContacts();

        if (existingContacts != null && newContactList != null) {
            for (ContactRecord newContact : newContactList) {
                // The storage XML carries no user id, so one is copied from the first existing
                // contact whose impId or jid matches, ignoring case. Example: a row with impId
                // "ann@host" and user id "u1" gives "u1" to a parsed contact with impId
                // "Ann@Host".
                if (newContact != null && TextUtils.isEmpty(newContact.getUserId())) {  //Copy the user id from existing contact if it's not set
                    for (ContactRecord existingContact : existingContacts) {
                        if ((!TextUtils.isEmpty(existingContact.getImpId()) && existingContact.getImpId().equalsIgnoreCase(newContact.getImpId()))
                                || (!TextUtils.isEmpty(existingContact.getJid()) && existingContact.getJid().equalsIgnoreCase(newContact.getJid()))) {
                            newContact.setUserId(existingContact.getUserId());
                            break;
                        }
                    }
                }
            }
        }

        // The contact save and the group rebuild share the TAG lock with saveContactInfosToDb.
        // Groups are cleared even when the parsed list is null, which leaves no groups, and the
        // parsed groups are passed to saveFavorites.
        synchronized (TAG) {
            mDatabase.saveContacts(newContactList, true);
            mDatabase.deleteAllOfType(Group.class);
            mDatabase.deleteAllOfType(GroupMember.class);

            if (groups != null) {
                mDatabase.saveFavorites(groups);
            }
        }

        AppLog.logDebug(TAG, "Updated CS took : " + (System.currentTimeMillis() - currentTimeMillis));
    }

    /**
     * Search contacts from servers.
     *
     * @param query          search query
     * @param resultListener search results listener
     */
    public void searchContacts(String query, SearchResultsListener resultListener) {

        // Defaults: no source list, local search on and limit 0. fetchContactsFromServer raises
        // that limit to 1 when Utils.isUmsDirectoryEnabled is true and otherwise passes it on.
        searchContacts(query, null, resultListener, true, 0);
    }

    public void searchContacts(String query, List<DirectoryType> sources, SearchResultsListener resultListener, boolean localSearch, int limit) {
        // Only a task still waiting on the handler is cancelled. One that already started its
        // thread runs on and still calls its listener.
        if (searchTask != null)
            mainHandler.removeCallbacks(searchTask);

        searchTask = new SearchTask(context, query, sources, resultListener, localSearch, limit);
        mainHandler.post(searchTask);
    }

    /**
     * Looks up contact details from the server.
     *
     * @param jid contact jid
     * @return Contact information
     */
    public ChatContact getContactInfo(String jid) {

        if (TextUtils.isEmpty(jid))
            return null;

        // Goes straight to the session lookup; the cache and database are neither read nor
        // updated.
        return XsiSessionManager.getInstance().lookupContactDetail(jid);
    }

    /**
     * Method to check if a contact with given Id is favorite or not
     *
     * @param impId - the corresponding contact IMPId
     * @return - true/false
     */
    public boolean isFavoriteContact(String impId) {
        // The impId is checked with isFavoriteByJid; a null context or database gives false.
        if (context == null)
            return false;

        AppLog.logVerbose(TAG, "Checking the Contact with contactId:" + impId + " is favorite or not");

        DatabaseManager mDatabase = ((IrisApp) context.getApplicationContext()).getDatabase();
        if (mDatabase != null)
            return mDatabase.isFavoriteByJid(impId);
        else
            return false;
    }

    /**
     * Method to check if a contact with given Id is favorite or not
     *
     * @param privateId - the corresponding contact private id
     * @return - true/false
     */
    public boolean isFavoritePrivateId(String privateId) {
        // The private id is checked with isFavoriteById; a null context or database gives false.
        if (context == null)
            return false;

        AppLog.logVerbose(TAG, "Checking the Contact with privateId:" + privateId + " is favorite or not");

        DatabaseManager mDatabase = ((IrisApp) context.getApplicationContext()).getDatabase();
        if (mDatabase != null)
            return mDatabase.isFavoriteById(privateId);
        else
            return false;
    }

    /**
     * Method to check if a contact with given contactId is favorite or not
     *
     * @param contactId - the corresponding contact ContactId
     * @return - true/false
     */
    public boolean isFavoriteContactId(String contactId) {
        // The contact id is checked with isFavoriteByName, the same key that syncContactFavorite's
        // removal passes to removeFavoriteByName.
        if (context == null)
            return false;

        AppLog.logVerbose(TAG, "Checking the Contact with contactId:" + contactId + " is favorite or not");

        DatabaseManager mDatabase = ((IrisApp) context.getApplicationContext()).getDatabase();
        if (mDatabase != null)
            return mDatabase.isFavoriteByName(contactId);
        else
            return false;
    }

    /**
     * The callback runs on the new thread, not the main thread, and is never called when there is
     * no database.
     */
    public void loadGroups(final QueryResultListener callback) {
        Thread thread = new Thread("Groups") {
            public void run() {
                super.run();

                DatabaseManager mDatabase = ((IrisApp) context.getApplicationContext()).getDatabase();
                if (mDatabase != null) {
                    List<Group> groups = mDatabase.getGroups();
                    if (callback != null)
                        callback.onResult(groups);
                }
            }
        };

        thread.start();
    }

    /**
     * Looks up Groups by its name from the database
     *
     * @param groupname group name
     * @param callback  receives the found groups
     */
    public void loadGroupsByName(final String groupname, final QueryResultListener callback) {
        // Same threading as loadGroups; the name is passed to getGroupsByName as given.
        Thread thread = new Thread("Group") {
            public void run() {
                super.run();

                DatabaseManager mDatabase = ((IrisApp) context.getApplicationContext()).getDatabase();
                if (mDatabase != null) {
                    List<Group> groups = mDatabase.getGroupsByName(groupname);
                    if (callback != null)
                        callback.onResult(groups);
                }
            }
        };
        thread.start();
    }

    /**
     * Loads directory contacts from the specified directory.
     *
     * @param query     search query
     * @param directory directory sources to search
     * @param callback  search results listener
     */
    public void fetchContactsFromServer(String query, List<DirectoryType> directory, DirectorySearchListener callback, int limit, boolean secondScreen) {
        // The sort field follows Utils.sortByFirstName.
        String orderField = Utils.sortByFirstName ? "firstName" : "lastName";

        if (Utils.isUmsDirectoryEnabled()) {
            // -1 asks for all results, and the limit is then raised to at least 1. Example: limit
            // -1 gives all true and limit 1. Limit 0 gives all false and limit 1, and limit 25
            // stays 25 with all false.
            boolean all = limit == -1 ? true : false;
            limit = limit <= 0 ? 1 : limit;
            HttpManager.getInstance().searchEnterpriseDirectory(limit, query, orderField, callback, all, secondScreen);
        } else {
            // On this path a null directory list means every enabled source, and the limit is
            // passed through unchanged.
            if (directory == null)
                directory = getEnabledSources();

            XsiSessionManager.getInstance().ensureXsiRequestManager(XsiSessionManager.getInstance().getLoginCredentials())
                    .searchDirectory(query, orderField, callback, 0L, directory, false, limit, secondScreen);
        }
    }

    /**
     * Acts only when the UMS directory is enabled, by stopping HttpManager's search executor.
     */
    public void refreshFromServer() {
        if (Utils.isUmsDirectoryEnabled())
            HttpManager.getInstance().stopSearchExecutor();
    }

    /**
     * Looks for an existing database record by jid, then by user id. The directory data is merged
     * into that record, or into a new one when none is found. The returned record may be the
     * object findContact returned, edited in place but not saved here.
     */
    public ContactRecord toContact(ChatContact contactInfo) {

        if (contactInfo == null || context == null) {
            return null;
        }

        AppLog.logVerbose(TAG, "transform ContactInfo To Contact");

        ContactRecord contact = null;
        DatabaseManager mDatabase = ((IrisApp) context.getApplicationContext()).getDatabase();
        if (mDatabase != null) {
            if (!TextUtils.isEmpty(contactInfo.getJid()))
                contact = mDatabase.findContact(contactInfo.getJid());
            if (contact == null && !TextUtils.isEmpty(contactInfo.getUserId()))
                contact = mDatabase.findContact(contactInfo.getUserId());
        }

        contact = updateContactFromInfo(contact, contactInfo);

        return contact;
    }

    /**
     * Builds the number list from a ChatContact. Work, conference, extension, mobile and pager
     * entries are always added, even with empty numbers. Home is added only when non-empty, and a
     * bw_userid entry holding the user id only when there is no jid. Each entry is keyed by the
     * record's impId, so impId must be set first. Example: no jid, user id "u1" and mobile "555"
     * give six entries of types 2, 3, 4, 8, 9 and 5.
     */
    public ArrayList<ContactNumber> buildCommunications(ArrayList<ContactNumber> allNumbers, ContactRecord record, ChatContact contactInfo) {
        ContactNumber number = new ContactNumber();

        String homeNumber = null;

        if (contactInfo instanceof Contact) {
            Contact contact = (Contact) contactInfo;
            homeNumber = contact.getPhoneNumber();
            // A Contact's own home number overwrites the home phone on the passed contactInfo
            // itself, so the caller's object changes.
            if (!TextUtils.isEmpty(contact.getHomeNumber()))
                contactInfo.setHomePhone(contact.getHomeNumber());
        }

        // A Contact's phone number, when set, becomes the primary work entry; otherwise the
        // directory phone number is used. This entry gets no source, while the later ones get
        // source 1.
        number.setNumber(TextUtils.isEmpty(homeNumber) ? contactInfo.getPhoneNumber(false) : homeNumber);
        number.setPrimary(true);
        number.setType(2);
        number.setContactId(record.getImpId());

        allNumbers.add(number);

        number = new ContactNumber();
        number.setNumber(contactInfo.getConferenceNumber());
        number.setSource(1);
        // Only the conference entry carries a pin.
        number.setPin1(contactInfo.getConferencePin());

        number.setType(3);
        number.setContactId(record.getImpId());

        allNumbers.add(number);

        number = new ContactNumber();
        number.setNumber(contactInfo.getExtension());
        number.setSource(1);

        number.setType(4);
        number.setContactId(record.getImpId());

        allNumbers.add(number);

        number = new ContactNumber();
        number.setNumber(contactInfo.getMobilePhone());
        number.setSource(1);

        number.setType(8);
        number.setContactId(record.getImpId());

        allNumbers.add(number);

        number = new ContactNumber();
        number.setNumber(contactInfo.getPager());
        number.setSource(1);

        number.setType(9);
        number.setContactId(record.getImpId());

        allNumbers.add(number);

        if (!TextUtils.isEmpty(contactInfo.getHomePhone())) {
            number = new ContactNumber();
            number.setNumber(contactInfo.getHomePhone());
            number.setSource(1);
            number.setType(0);
            number.setContactId(record.getImpId());

            allNumbers.add(number);
        }

        // Without a jid, the user id is kept as a bw_userid entry. With a jid, buildContactsXml
        // writes the jid as the bw_userid instead when no such entry exists.
        if (TextUtils.isEmpty(contactInfo.getJid())) {
            number = new ContactNumber();
            number.setNumber(contactInfo.getUserId());
            number.setSource(1);

            number.setType(5);
            number.setContactId(record.getImpId());

            allNumbers.add(number);
        }

        return allNumbers;
    }

    /**
     * Copies directory data onto a record, creating one when none is given. An existing record
     * keeps its contact id, impId, address and details objects. Everything else is overwritten
     * from contactInfo, including with nulls.
     */
    public ContactRecord updateContactFromInfo(ContactRecord contact, ChatContact contactInfo) {
        AppLog.logVerbose(TAG, "transform ContactInfo To Contact");

        String id = null;
        ContactAddress address = null;
        ContactDetails details = null;

        if (contact == null) {
            contact = new ContactRecord();
        } else {

            id = contact.getContactId();

            // A number read from the existing record is written into contactInfo's home phone,
            // which changes the caller's object. buildCommunications then carries it into the
            // rebuilt list instead of losing it.
            String number = Utils.getContactNumber(contact, 0, false);

            if (!TextUtils.isEmpty(number))
                contactInfo.setHomePhone(number);

            contact.setDisplayName(contact.getDisplayName());

            // Reading a relation of a record detached from its DAO session throws DaoException.
            // The field then stays null, and a fresh object is made below.
            try {
                address = contact.getAddress();
            } catch (DaoException e) {
                AppLog.logException(TAG, "Entity is detached from DAO context", e);
            }

            try {
                details = contact.getDetails();
            } catch (DaoException e) {
                AppLog.logException(TAG, "Entity is detached from DAO context", e);
            }
        }

        // Fields absent in contactInfo overwrite the record with null. Example: a directory result
        // without an email clears the stored email.
        contact.setFirstName(contactInfo.getFirstName());
        contact.setLastName(contactInfo.getLastName());
        contact.setEmail(contactInfo.getEmail());
        contact.setJid(contactInfo.getJid());
        contact.setPhoneNumber(contactInfo.getWorkPhone());
        // impId is set only once: an existing value is kept, otherwise the jid or, without one,
        // the user id. Example: a new record from jid "" and user id "u1" gets impId "u1".
        if (TextUtils.isEmpty(contact.getImpId())) {
            contact.setImpId(TextUtils.isEmpty(contact.getJid()) ? contactInfo.getUserId() : contactInfo.getJid());
        }
        contact.setUserId(contactInfo.getUserId());
        // Restores the existing contact id, or null for a new record; the sync methods generate
        // one when a new record first goes to the contact storage.
        contact.setContactId(id);

        // A new address is keyed by impId. The directory's location also becomes the region, and
        // the address is given source 1.
        if (address == null) {
            address = new ContactAddress();
            address.setContactId(contact.getImpId());
            contact.setAddress(address);
        }

        address.setCity(contactInfo.getCity());
        address.setStreet(contactInfo.getStreet());
        address.setStreet2(contactInfo.getStreet2());
        address.setCountry(contactInfo.getCountry());
        address.setPostalCode(contactInfo.getPostalCode());
        address.setRegion(contactInfo.getLocation());
        address.setSource(1);
        address.setState(contactInfo.getState());

        if (details == null) {
            details = new ContactDetails();
            details.setContactId(contact.getImpId());
            contact.setDetails(details);
        }

        details.setHiraganaFirstName(contactInfo.getHiraganaFirstName());
        details.setHiraganaLastName(contactInfo.getHiraganaLastName());
        details.setTitle(contactInfo.getTitle());
        details.setDepartment(contactInfo.getDepartment());
        details.setLocation(contactInfo.getLocation());

        // The rebuilt list replaces whatever numbers the record had.
        ArrayList<ContactNumber> allNumbers = new ArrayList<ContactNumber>();

        allNumbers = buildCommunications(allNumbers, contact, contactInfo);

        contact.setNumbers(allNumbers);

        return contact;
    }

    /**
     * Each related part is read in its own try block, so a detached address, details or number
     * list skips only that part. The user id falls back to the contact id when impId is empty.
     */
    public ChatContact toContactInfo(ContactRecord record) {

        AppLog.logVerbose(TAG, "transform Contact To ContactInfo");

        if (record == null)
            return null;

        ChatContact contact = new ChatContact();
        contact.setFirstName(record.getFirstName());
        contact.setLastName(record.getLastName());

        if (!TextUtils.isEmpty(record.getDisplayName()))
            contact.setDisplayName(record.getDisplayName());

        try {
            contact.setJid(record.getJid());
        } catch (Exception e) {
            AppLog.logError(TAG, e.getMessage());
        }

        contact.setEmail(record.getEmail());
        // Set from the record's phone field first; a type 2 number below replaces it.
        contact.setWorkPhone(record.getPhoneNumber());
        contact.setUserId(TextUtils.isEmpty(record.getImpId()) ? record.getContactId() : record.getImpId());

        try {
            ContactAddress address = record.getAddress();

            if (address != null) {
                contact.setAddressLine1(address.getStreet());
                contact.setAddressLine2(address.getStreet2());
                contact.setCity(address.getCity());
                contact.setCountry(address.getCountry());
                contact.setZip(address.getPostalCode());
                // The region goes to location here, but a details location set below replaces it.
                contact.setLocation(address.getRegion());
                contact.setState(address.getState());
            }
        } catch (Exception e) {
            AppLog.logError(TAG, e.getMessage());
        }

        try {
            ContactDetails details = record.getDetails();

            if (details != null) {
                contact.setHiranganaFirstName(details.getHiraganaFirstName());
                contact.setHiranganaLastName(details.getHiraganaLastName());

                contact.setDepartment(details.getDepartment());

                contact.setTitle(details.getTitle());
                contact.setLocation(details.getLocation());

            }
        } catch (Exception e) {
            AppLog.logError(TAG, e.getMessage());
        }

        try {
            List<ContactNumber> commDetails = record.getNumbers();

            // The last number of each type wins. Types 1, 5, 7 and -1 have no field here and are
            // dropped.
            for (ContactNumber contNumber : commDetails) {
                if (contNumber.getType() == 8) {
                    contact.setMobilePhone(contNumber.getNumber());
                } else if (contNumber.getType() == 3) {
                    contact.setConferenceNumber(contNumber.getNumber());
                    contact.setConferencePin(contNumber.getPin1());
                } else if (contNumber.getType() == 4) {
                    contact.setExtension(contNumber.getNumber());
                } else if (contNumber.getType() == 2) {
                    contact.setWorkPhone(contNumber.getNumber());
                } else if (contNumber.getType() == 9) {
                    contact.setPager(contNumber.getNumber());
                } else if (contNumber.getType() == 0) {
                    contact.setHomePhone(contNumber.getNumber());
                }
            }
        } catch (Exception e) {
            AppLog.logError(TAG, e.getMessage());
        }

        return contact;
    }

    /**
     * Null gives null and an empty list gives an empty list; every entry is marked with source 2.
     */
    public ArrayList<ChatContact> toContactInfoList(List<ContactRecord> contacts) {
        if (contacts == null)
            return null;

        ArrayList<ChatContact> results = new ArrayList<ChatContact>();

        for (ContactRecord contact : contacts) {
            ChatContact contactInfo = toContactInfo(contact);
            contactInfo.setSource(2);
            results.add(contactInfo);
        }

        return results;
    }

    /**
     * Runs on a new thread and calls the listener there; nothing is called without a database.
     */
    public void loadFavorites(final QueryResultListener listener) {
        AppLog.logVerbose(TAG, "Getting list of favorites contacts");

        Thread serviceQueryThread = new Thread("searchDirectory") {
            public void run() {

                DatabaseManager mDatabase = ((IrisApp) context.getApplicationContext()).getDatabase();
                if (mDatabase != null) {
                    List<ContactRecord> recordsList = mDatabase.getFavorites();
                    listener.onResult(recordsList);
                }
            }
        };
        serviceQueryThread.start();
    }

    /**
     * Registers the ContentObserver
     *
     * @param selfObserver contact table content observer
     */
    public void registerContentObserver(ContentObserver selfObserver) {

        // The observer is added under this class's simple name through addAsyncListenerOnce.
        if ((null == selfObserver) || (null == context))
            return;

        AppLog.logVerbose(TAG, "Registering the ContentObserver" + selfObserver);

        DatabaseManager mDatabase = ((IrisApp) context.getApplicationContext()).getDatabase();

        if (mDatabase != null)
            mDatabase.addAsyncListenerOnce(ContactsManager.class.getSimpleName(),selfObserver);
    }

    /**
     * Unregisters the ContentObserver
     *
     * @param selfObserver contact table content observer
     */
    public void unregisterContentObserver(ContentObserver selfObserver) {

        if ((null == selfObserver) || (null == context))
            return;

        AppLog.logVerbose(TAG, "UnRegistering the ContentObserver" + selfObserver);

        try {
            // Removal goes by that same name, not by the observer passed in, so any non-null
            // observer removes the registration.
            DatabaseManager mDatabase = ((IrisApp) context.getApplicationContext()).getDatabase();
            if (mDatabase != null)
                mDatabase.unregisterNamedObserver(ContactsManager.class.getSimpleName());
        } catch (Exception e) {
            AppLog.logException(TAG, e.getMessage(), e);
        }
    }


    /**
     * Clears the singleton instance.
     */
    public void clearInstance() {

        // The next getInstance builds a new manager. Code still holding this instance sees a null
        // context, so the methods that check it return early.
        AppLog.logVerbose(TAG, "Clear Instance");

        context = null;
        instance = null;
    }

    /**
     * Updates the group membership of a contact and syncs the contact storage with the server.
     *
     * @param contact  contact whose groups change
     * @param groups   new groups of the contact
     * @param listener response listener
     */
    public void syncContactGroups(final ChatContact contact, final List<Group> groups, final HttpResponseListener listener) {

        // Worker steps: refresh the stored contact storage, open a transaction on a database copy,
        // find or build the contact, and give a new contact an id and its XML. It then replaces
        // the contact's group memberships, rewrites the groups element and uploads it. The
        // transaction opened here is ended by syncContactStorage and committed only if the upload
        // succeeds.
        Thread contactGrpSyncThread = new Thread(new Runnable() {
            public void run() {
                AppLog.logDebug(TAG, "SyncIssue::refreshContactStorage Before Calling for updateGroupsForContact");

                HttpManager.getInstance().refreshContactStorage();

                AppLog.logDebug(TAG, "SyncIssue::refreshContactStorage After Calling for updateGroupsForContact");

                if (context == null)
                    return;

                // Work happens on a copy from createCopy; syncContactStorage calls restoreDatabase
                // on it once the transaction ends.
                DatabaseManager database = ((IrisApp) context.getApplicationContext()).getDatabase().createCopy();
                database.getDaoDatabase().beginTransaction();

                ContactRecord record = null;
                String passedContact = null;
                // The jid is the lookup key when present, otherwise the user id.
                if (!TextUtils.isEmpty(contact.getJid()))
                    passedContact = contact.getJid();
                else
                    passedContact = contact.getUserId();

                if (!TextUtils.isEmpty(passedContact))
                    record = database.findContact(passedContact);

                if (record == null) {
                    record = toContact(contact);
                }

                // For a Contact instance, the jid, the user id and the first bw_userid entry are
                // removed before the record is saved or written out. buildContactsXml then writes
                // neither a jid nor a bw_userid for it.
                if (contact instanceof Contact) {
                    removeBwUserId(record);
                }

                String contactCdata = null;

                // A record without a contact id is new to the storage. It gets a generated id, an
                // impId fallback, a database row and its own contact XML, which syncContactStorage
                // inserts before </contacts>. A known record leaves contactCdata null, and the
                // contacts element is copied unchanged.
                if (TextUtils.isEmpty(record.getContactId())) {
                    AppLog.logDebug(TAG, "SyncIssue::updateGroupsForContact Contact is null");
                    //Updating therecord ContactId
                    long privateId = Utils.generateId();
                    record.setContactId("" + privateId);
                    if (TextUtils.isEmpty(record.getImpId())) {
                        record.setImpId(record.getContactId());
                    }
                    AppLog.logDebug(TAG, "SyncIssue::insert or update contact using privateId");

                    database.saveContact(record);
                    List<ContactRecord> contactList = new ArrayList<ContactRecord>();
                    contactList.add(record);
                    contactCdata = buildContactsXml(contactList);
                    HttpManager.getInstance().subscribePresence(record.getJid());
                }

                AppLog.logDebug(TAG, "SyncIssue::updateGroupsForContact Contact " + record.getImpId());
                // The record's memberships are replaced with the given groups. All groups are then
                // read back, so the whole groups element can be rewritten.
                database.replaceGroupMembers(record, groups);

                List<Group> allGroups = database.getGroups();
                AppLog.logDebug(TAG, "SyncIssue::updateGroup");
                pushGroupsToServer(contactCdata, allGroups, listener, database);
            }
        });

        contactGrpSyncThread.start();
    }


    /**
     * Method facilitates replacing favorites contacts on the server.
     *
     * @param contact  New favorite contact to be added to server storage.
     * @param favorite - if true add to favorite
     * @param listener - response listener
     */
    public void syncContactFavorite(final ChatContact contact, final boolean favorite, final HttpResponseListener listener) {
        Thread contactFavSyncThread = new Thread(new Runnable() {
            public void run() {
                AppLog.logDebug(TAG, "SyncIssue::refreshContactStorage Before Calling for updateFavorite");

                HttpManager.getInstance().refreshContactStorage();

                AppLog.logDebug(TAG, "SyncIssue::refreshContactStorage After Calling for updateFavorite");
                if (context == null) {
                    return;
                }

                DatabaseManager database = ((IrisApp) context.getApplicationContext()).getDatabase().createCopy();
                String impuId;
                if (!TextUtils.isEmpty(contact.getJid()))
                    impuId = contact.getJid();
                else
                    impuId = contact.getUserId();

                ContactRecord contactRecord = null;
                database.getDaoDatabase().beginTransaction();

                if (!TextUtils.isEmpty(impuId))
                    contactRecord = database.findContact(impuId);

                if (contactRecord == null)
                    contactRecord = toContact(contact);

                String cdata = null;

                if (contact instanceof Contact) {
                    removeBwUserId(contactRecord);
                }
                // Adding: a record without a contact id gets a generated contact id and, if
                // needed, a separately generated impId, then a row and its contact XML. The
                // favourite is stored and presence is subscribed by impId.
                if (favorite) {
                    if (TextUtils.isEmpty(contactRecord.getContactId())) {
                        AppLog.logDebug(TAG, "SyncIssue::inserting the contact if it doesn't exist" + contactRecord.getImpId());
                        //Updating therecord ContactId
                        long privateId = Utils.generateId();
                        contactRecord.setContactId("" + privateId);
                        if (TextUtils.isEmpty(contactRecord.getImpId())) {
                            contactRecord.setImpId("" + Utils.generateId());
                        }
                        database.saveContact(contactRecord);
                        List<ContactRecord> contactList = new ArrayList<ContactRecord>();
                        contactList.add(contactRecord);
                        cdata = buildContactsXml(contactList);
                    }
                    AppLog.logDebug(TAG, "SyncIssue::adding to favorite " + contactRecord.getImpId());
                    database.addFavorite(contactRecord.getImpId());
                    HttpManager.getInstance().subscribePresence(contactRecord.getImpId());
                } else {
                    // Removal uses the contact id when there is one and the impId otherwise; a
                    // record with neither removes nothing.
                    if (!TextUtils.isEmpty(contactRecord.getContactId())) {
                        AppLog.logDebug(TAG, "SyncIssue::removing to favorite ContactId" + contactRecord.getContactId());
                        database.removeFavoriteByName(contactRecord.getContactId());
                    } else if (!TextUtils.isEmpty(contactRecord.getImpId())) {
                        AppLog.logDebug(TAG, "SyncIssue::removing to favorite IMPID" + contactRecord.getImpId());
                        database.removeFavorite(contactRecord.getImpId());
                    }
                }
                // The favourites element is rebuilt from the database list in the order it is
                // returned, with q as the zero-based position. Example: favourites with contact
                // ids 17 and 42 give <favourites><favourite q="0" id="17"/><favourite q="1"
                // id="42"/></favourites>.
                List<ContactRecord> records = database.getFavorites();
                StringBuilder xmlBuilder = new StringBuilder();
                xmlBuilder.append("<favourites>");
                int idx = 0;
                for (ContactRecord favcontact : records) {
                    xmlBuilder.append("<favourite q=\"");
                    xmlBuilder.append(idx++);
                    xmlBuilder.append("\" id=\"");
                    xmlBuilder.append(favcontact.getContactId());
                    xmlBuilder.append("\"/>");
                }
                xmlBuilder.append("</favourites>");
                AppLog.logDebug(TAG, "SyncIssue::updateContactStorage" + xmlBuilder.toString());
                // cdata is non-null only when a new contact was created above.
                syncContactStorage(cdata, "favourites", xmlBuilder.toString(), listener, database);
            }
        });

        contactFavSyncThread.start();
    }

    /**
     * Deletes a group and syncs the contact storage with the server.
     */
    public void syncDeleteGroup(final String id, final HttpResponseListener listener) {
        // Removes a group's members and drops the group from the list written to the server. Both
        // the lookup and the removal rely on Group.equals matching a probe that carries only the
        // id.
        Thread deleteGroupThread = new Thread(new Runnable() {
            public void run() {
                AppLog.logDebug(TAG, "SyncIssue::refreshContactStorage Before Calling for deleteGroup");

                HttpManager.getInstance().refreshContactStorage();

                AppLog.logDebug(TAG, "SyncIssue::refreshContactStorage After Calling for deleteGroup");

                if (context == null)
                    return;

                DatabaseManager database = ((IrisApp) context.getApplicationContext()).getDatabase().createCopy();
                if (database == null)
                    return;


                List<Group> groups = database.getGroups();

                Group grp = new Group();
                grp.setId(id);
                int index = groups.indexOf(grp);
                if (index != -1)
                    groups.get(index).getName();

                database.getDaoDatabase().beginTransaction();
                AppLog.logDebug(TAG, "SyncIssue::delete a group from database");

                // Membership rows go through removeGroupMember with the same id-only probe.
                database.removeGroupMember(grp);
                groups.remove(grp);

                AppLog.logDebug(TAG, "SyncIssue::update group in the delete Group method");
                pushGroupsToServer(null, groups, listener, database);
            }
        });
        deleteGroupThread.start();
    }

    /**
     * Performs the add or update of the group.
     *
     * @param name     - New group name
     * @param listener - response listener
     */
    public void syncAddGroup(String name, final HttpResponseListener listener) {

        AppLog.logDebug(TAG, "Adding Group : " + name);
        // Unlike the other sync workers, this one takes the database copy before refreshing the
        // storage.
        Thread addGrpThread = new Thread(new Runnable() {
            public void run() {
                if (context == null) {
                    return;
                }

                DatabaseManager database = ((IrisApp) context.getApplicationContext()).getDatabase().createCopy();

                if (database == null)
                    return;

                AppLog.logDebug(TAG, "SyncIssue::refreshContactStorage Before Calling for add Group");

                HttpManager.getInstance().refreshContactStorage();

                AppLog.logDebug(TAG, "SyncIssue::refreshContactStorage After Calling for add Group");

                List<Group> groups = database.getGroups();

                Group newGroup = new Group();
                newGroup.setName(name);
                // The order is the current group count, which places the new group last. Example:
                // three groups with orders 0 to 2 give the new one order 3.
                newGroup.setOrder(groups.size());
                newGroup.setId("" + Utils.generateId());

                database.getDaoDatabase().beginTransaction();
                AppLog.logDebug(TAG, "SyncIssue::Adding new group");

                database.deleteGroup(newGroup);
                groups.add(newGroup);

                AppLog.logDebug(TAG, "SyncIssue::Updating the group");
                pushGroupsToServer(null, groups, listener, database);
            }
        });
        addGrpThread.start();
    }

    /**
     * Serializes every given group with its order, escaped name, id and member contact ids, then
     * replaces the groups element of the stored XML through syncContactStorage. Example: group 5
     * named Team with order 1 and member 17 gives <groups><group q="1" display_name="Team"
     * id="5"><member id="17"/></group></groups>.
     */
    private void pushGroupsToServer(String cdata, List<Group> groups, HttpResponseListener listener, DatabaseManager database) {
        StringBuilder xmlBuilder = new StringBuilder();
        xmlBuilder.append("<groups>");

        for (Group gp : groups) {
            xmlBuilder.append("<group q=\"");
            xmlBuilder.append(gp.getOrder());
            xmlBuilder.append("\" display_name=\"");
            // Only the name passes through Utils.escapeXml; ids and orders are written as they
            // are.
            xmlBuilder.append(Utils.escapeXml(gp.getName()));
            xmlBuilder.append("\" id=\"");
            xmlBuilder.append(gp.getId());
            xmlBuilder.append("\">");

            List<GroupMember> groupMembers = gp.getMembers();

            if (groupMembers != null) {
                for (GroupMember grpMem : groupMembers) {
                    xmlBuilder.append("<member id=\"");
                    xmlBuilder.append(grpMem.getContactId());
                    xmlBuilder.append("\"/>");
                }
            }

            xmlBuilder.append("</group>");
        }

        xmlBuilder.append("</groups>");

        AppLog.logDebug(TAG, "SetContact Storage. Update Group::" + cdata);

        syncContactStorage(cdata, "groups", xmlBuilder.toString(), listener, database);
    }

    /**
     * Reverses parseVCard: writes the bean and the avatar file as vCard XML and returns it
     * Base64-encoded without line breaks. A missing context or bean, or any error, gives null.
     */
    public String encodeVCard(VCardBean vCardBean) {
        try {
            if (context == null || vCardBean == null)
                return null;

            XmlSerializer serializer;

            StringWriter writer;

            String photoData = null;
            String type = null;
            String prodValue = null;

            // The avatar file is looked up by the bean's contact id.
            File f = (vCardBean != null) ? getAvatarFile(vCardBean.getContactId()) : null;

            if (f != null && f.exists()) {
                InputStream is = new FileInputStream(f);

                byte[] imageData = Utils.readBytes(is);

                photoData = new String(Base64.encode(imageData, Base64.NO_WRAP));
                type = URLConnection.guessContentTypeFromName(f.getAbsolutePath());
            }

            String prodId = vCardBean.getProdId();

            writer = new StringWriter();
            serializer = Xml.newSerializer();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "vCard");
            serializer.attribute("", "xmlns", "vcard-temp");

            if (photoData != null) {
                serializer.startTag("", "PHOTO");

                // The MIME type is guessed from the file name first, then taken from the bean,
                // then set to image/png. Each fallback is used only when Utils.isValidMimeType
                // rejects the type before it.
                if (!Utils.isValidMimeType(type))
                    type = vCardBean.getMimeType();

                if (!Utils.isValidMimeType(type))
                    type = "image/png";

                serializer.startTag("", "TYPE").text(type).endTag("", "TYPE");
                serializer.startTag("", "BINVAL").text(photoData).endTag("", "BINVAL");
                serializer.endTag("", "PHOTO");
            }

            // Tracks whether the CONF wrapper is open, so CALL and CHAT share one wrapper that is
            // closed exactly once.
            boolean started = false;

            // CATEGORIES is always written, even when nothing goes inside it.
            serializer.startTag("", "CATEGORIES");

            //Sip URI
            if (vCardBean.getSipURI() != null)
                serializer.startTag("", "SIPURI").text(vCardBean.getSipURI()).endTag("", "SIPURI");

            //Meetings
            if (!TextUtils.isEmpty(vCardBean.getPlatformSelection())) {
                // MEETINGS is written only with a platform selection; the URL inside it is
                // optional.
                serializer.startTag("", "MEETINGS");
                serializer.startTag("", "PLATFORMSELECTION").text(vCardBean.getPlatformSelection()).endTag("", "PLATFORMSELECTION");

                if (!TextUtils.isEmpty(vCardBean.getWebexMeetingsUrl()))
                    serializer.startTag("", "WEBEXMEETINGSURL").text(vCardBean.getWebexMeetingsUrl()).endTag("", "WEBEXMEETINGSURL");

                serializer.endTag("", "MEETINGS");
            }

            //Conference call
            if (vCardBean.getConfCall() != null) {
                started = true;
                serializer.startTag("", "CONF");

                // CALL and CHAT are Base64-encoded inside the XML, which parseVCard undoes.
                serializer.startTag("", "CALL").text(new String(Base64.encode(vCardBean.getConfCall().getBytes(), Base64.NO_WRAP))).endTag("", "CALL");
            }

            //Group Chat
            if (vCardBean.getChat() != null) {
                if (!started) {
                    started = true;
                    serializer.startTag("", "CONF");
                }

                serializer.startTag("", "CHAT").text(new String(Base64.encode(vCardBean.getChat().getBytes(), Base64.NO_WRAP))).endTag("", "CHAT");
            }

            if (started)
                serializer.endTag("", "CONF");

            serializer.endTag("", "CATEGORIES");

            //Other information
            prodValue = prodId != null ? prodId : new Date().toString() + " " + Utils.getClientInfo();

            // An existing product id is kept; otherwise the current date and the client info form
            // a new one.
            serializer.startTag("", "PRODID").text(prodValue).endTag("", "PRODID");


            serializer.endTag("", "vCard");
            serializer.endDocument();

            String data = writer.toString();

            // The whole document is Base64-encoded once more, matching the decoding parseVCard
            // starts with.
            return new String(Base64.encode(data.getBytes(), Base64.NO_WRAP));

        } catch (Exception e) {
            AppLog.logException(TAG, e.getMessage(), e);
        }
        return null;
    }


    /**
     * Creates XML for contact storage.
     *
     * @param contacts contacts to serialize
     * @return String xml representation of the contacts
     */
    public String buildContactsXml(List<ContactRecord> contacts) {
        /*
		Sample XML

		 <contacts>
		 <contact id="...">

		  <display_name>...</display_name>
		    <first_name>...</first_name>
		    <last_name>...</last_name>
		    <hiragana_first_name>...</hiragana_first_name>
		    <hiragana_last_name>...</hiragana_last_name>
		    <location>Location</location>
		    <title>Title</title>
		    <web>Web</web>
		    <department>Department</department>
		    <email>...</email>
		    <region>Region</region>
		    <street>Street</street>
		    <state>State</state>
		    <city>City</city>
		    <postal_code>...</postal_code>
		    <country>Country</country>
		    <communication type="home_phone">...</communication>
		    <communication type="work_phone">...</communication>
		    <communication type="extension_number">...</communication>
		    <communication type="bw_userid">...</communication>
		    <communication type="conference_number">...</communication>
		    <communication type="mobile_phone">...</communication>
		    <communication type="jid">...</communication>
		    <communication type="sip">...</communication>
		  </contact>
		</contacts>
		*/
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();

            spf.setFeature("http://xml.org/sax/features/namespaces", false);
            spf.setFeature("http://xml.org/sax/features/namespace-prefixes", false);

            // The output is a run of contact elements with no contacts wrapper and no XML
            // declaration, since syncContactStorage writes it raw inside an existing contacts
            // element.
            StringWriter writer = new StringWriter();
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(writer);

            for (ContactRecord contact : contacts) {
                serializer.startTag("", "contact");

                // Null values become empty strings so each element is present. Missing details
                // give empty detail elements, while a missing address leaves the address elements
                // out.
                serializer.attribute("", "id", contact.getContactId() == null ? "" : contact.getContactId());

                serializer.startTag("", "display_name").text(contact.getDisplayName() == null ? "" : contact.getDisplayName()).endTag("", "display_name");
                serializer.startTag("", "first_name").text(contact.getFirstName() == null ? "" : contact.getFirstName()).endTag("", "first_name");

                serializer.startTag("", "last_name").text(contact.getLastName() == null ? "" : contact.getLastName()).endTag("", "last_name");

                ContactAddress address = null;
                ContactDetails details = contact.getDetails();
                if (details != null) {
                    serializer.startTag("", "hiragana_first_name").text(details.getHiraganaFirstName() == null ? "" : details.getHiraganaFirstName()).endTag("", "hiragana_first_name");
                    serializer.startTag("", "hiragana_last_name").text(details.getHiraganaLastName() == null ? "" : details.getHiraganaLastName()).endTag("", "hiragana_last_name");
                    serializer.startTag("", "location").text(details.getLocation() == null ? "" : details.getLocation()).endTag("", "location");
                    serializer.startTag("", "title").text(details.getTitle() == null ? "" : details.getTitle()).endTag("", "title");

                    serializer.startTag("", "web").text(details.getWeb() == null ? "" : details.getWeb()).endTag("", "web");

                    serializer.startTag("", "department").text(details.getDepartment() == null ? "" : details.getDepartment()).endTag("", "department");
                } else {
                    serializer.startTag("", "hiragana_first_name").text("").endTag("", "hiragana_first_name");
                    serializer.startTag("", "hiragana_last_name").text("").endTag("", "hiragana_last_name");
                    serializer.startTag("", "location").text("").endTag("", "location");
                    serializer.startTag("", "title").text("").endTag("", "title");
                    serializer.startTag("", "web").text("").endTag("", "web");
                    serializer.startTag("", "department").text("").endTag("", "department");
                }

                serializer.startTag("", "email").text(contact.getEmail() == null ? "" : contact.getEmail()).endTag("", "email");

                address = contact.getAddress();
                if (address != null) {
                    serializer.startTag("", "region").text(address.getRegion() == null ? "" : address.getRegion()).endTag("", "region");
                    serializer.startTag("", "street").text(address.getStreet() == null ? "" : address.getStreet()).endTag("", "street");
                    serializer.startTag("", "state").text(address.getState() == null ? "" : address.getState()).endTag("", "state");
                    serializer.startTag("", "city").text(address.getCity() == null ? "" : address.getCity()).endTag("", "city");
                    serializer.startTag("", "postal_code").text(address.getPostalCode() == null ? "" : address.getPostalCode()).endTag("", "postal_code");
                    serializer.startTag("", "country").text(address.getCountry() == null ? "" : address.getCountry()).endTag("", "country");
                }

                String cdata = null;
                List<ContactNumber> commDetails = contact.getNumbers();

                boolean foundBwuserId = false;
                // Entries whose type name is empty are skipped. Pins are written only when
                // non-empty, and an empty number gives an empty element.
                for (ContactNumber contNumber : commDetails) {
                    cdata = contNumber.getTypeName();

                    if ("bw_userid".equalsIgnoreCase(cdata))
                        foundBwuserId = true;

                    if (TextUtils.isEmpty(cdata))
                        continue;

                    serializer.startTag("", "communication");
                    serializer.attribute("", "type", cdata);

                    if (!TextUtils.isEmpty(contNumber.getPin1()))
                        serializer.attribute("", "pin1", contNumber.getPin1());
                    if (!TextUtils.isEmpty(contNumber.getPin2()))
                        serializer.attribute("", "pin2", contNumber.getPin2());


                    cdata = contNumber.getNumber();

                    if (!TextUtils.isEmpty(cdata)) {
                        serializer.text(cdata);
                    }

                    serializer.endTag("", "communication");
                }

                // The jid is written from the record's own field, which is why parseContact does
                // not keep jid entries as numbers. Example: jid "ann@host" with no bw_userid entry
                // gives a jid element and a bw_userid element, both holding "ann@host".
                cdata = contact.getJid();
                if (cdata != null) {
                    serializer.startTag("", "communication").attribute("", "type", "jid").text(cdata).endTag("", "communication");

                    //If we don't find another userid we add the jid as bwuser
                    if (!foundBwuserId) {
                        serializer.startTag("", "communication").attribute("", "type", "bw_userid").text(cdata).endTag("", "communication");
                    }
                }

                serializer.endTag("", "contact");
                // Both are flushed after each contact, so writer.toString sees every contact
                // written so far.
                serializer.flush();
                writer.flush();
            }

            return writer.toString();
        } catch (ParserConfigurationException e) {
            AppLog.logException(TAG, e.getMessage(), e);
        } catch (SAXNotRecognizedException e) {
            AppLog.logException(TAG, e.getMessage(), e);
        } catch (IOException e) {
            AppLog.logException(TAG, e.getMessage(), e);
        } catch (SAXNotSupportedException e) {
            AppLog.logException(TAG, e.getMessage(), e);
        }

        // Null is returned only after a caught error; an empty list gives an empty string.
        return null;
    }

    /**
     * The synchronized modifier covers only creating and starting the thread. The worker clears
     * the group's members and makes the given contacts its members, creating rows and XML for
     * contacts without a contact id. It then rewrites the groups element through
     * syncContactStorage, which ends the transaction opened here.
     */
    public synchronized void syncGroupMembers(final String groupId,
                                              final Collection<ContactRecord> contacts, final HttpResponseListener listener) {
        Thread grpMemSyncThread = new Thread(new Runnable() {
            public void run() {

                AppLog.logDebug(TAG, "SyncIssue::refreshContactStorage Before Calling");

                HttpManager.getInstance().refreshContactStorage();

                AppLog.logDebug(TAG, "SyncIssue::refreshContactStorage After Calling");
                if (context == null) {
                    return;
                }

                DatabaseManager database = ((IrisApp) context.getApplicationContext()).getDatabase().createCopy();
                database.getDaoDatabase().beginTransaction();

                AppLog.logDebug(TAG, "SyncIssue::delete all contacts from group groupdId:" + groupId);

                database.deleteGroupMembers(groupId);

                List<GroupMember> members = new ArrayList<GroupMember>();
                List<ContactRecord> newContacts = new ArrayList<ContactRecord>();

                // Each contact is matched in the database by jid, else by impId; without a match
                // the passed object itself is used.
                for (ContactRecord contact : contacts) {
                    ContactRecord existingContact = null;
                    if (!TextUtils.isEmpty(contact.getJid()))
                        existingContact = database.findContact(contact.getJid());
                    else if (!TextUtils.isEmpty(contact.getImpId()))
                        existingContact = database.findContact(contact.getImpId());

                    if (existingContact == null)
                        existingContact = contact;

                    // A contact without a contact id gets a generated one, is saved, is added to
                    // the XML for the contacts element and is subscribed for presence. Example: a
                    // contact with jid "b@host" that is not in the database gets a generated id, a
                    // row, and a member row linking the group to that id.
                    if (TextUtils.isEmpty(existingContact.getContactId())) {
                        contact.setContactId("" + Utils.generateId());
                        existingContact.setContactId(contact.getContactId());

                        if (TextUtils.isEmpty(existingContact.getImpId())) {
                            contact.setImpId(existingContact.getContactId());
                        }

                        AppLog.logDebug(TAG, "SyncIssue::inserting or update contact " + contact.getImpId());

                        database.saveContact(contact);
                        newContacts.add(contact);

                        HttpManager.getInstance().subscribePresence(contact.getJid());
                    }

                    // Members link the group to contact ids, the same values written as member ids
                    // in the groups XML.
                    GroupMember groupMember = new GroupMember();
                    groupMember.setGroupId(groupId);
                    groupMember.setContactId(existingContact.getContactId());
                    AppLog.logDebug(TAG, "SyncIssue::groupId " + groupId);

                    AppLog.logDebug(TAG, "SyncIssue::PrivateId " + existingContact.getContactId());
                    members.add(groupMember);
                }

                String contactsdata = buildContactsXml(newContacts);
                AppLog.logDebug(TAG, "SyncIssue::insert group members");
                // All member rows are saved in one call after the loop.
                database.saveGroupMembers(members);

                List<Group> groups = database.getGroups();
                Group grp = new Group();
                grp.setId(groupId);
                int index = groups.indexOf(grp);
                if (index != -1)
                    groups.get(index).getName();

                AppLog.logDebug(TAG, "SyncIssue::update Group with the grouplist after inserting the new one");
                pushGroupsToServer(contactsdata, groups, listener, database);
            }
        });
        grpMemSyncThread.start();
    }

    /**
     * Make changes to the content in the Contact Store. This method updates the
     * data on the server and updates the local cache.
     *
     * @param contactCdata contacts XML inserted into the contacts element, may be null
     * @param elementTag   The element that is to be updated
     * @param newContent   XML that replaces the content of the element
     * @param listener     response listener
     * @param database     database copy holding the open transaction
     */
    public void syncContactStorage(final String contactCdata, final String elementTag,
                                   final String newContent, final HttpResponseListener listener, final DatabaseManager database) {

        // Reloads the stored contact storage XML and parses it with SAX while writing a copy. In
        // the copy, the elementTag element is replaced by newContent, contactCdata is inserted
        // before </contacts>, and timestamp attributes are refreshed. At the document's end the
        // copy is saved, uploaded and waited for. The caller's transaction is then committed on
        // success or ended without commit, and the listener gets 200 or 300.
        AppLog.logDebug(TAG, "SyncIssue::loading Contact Storage XML ");
        final byte[] fileData = Utils.loadContactStorage();

        try {

            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace processing is off, so element names arrive as the qualified name in the
            // name parameter.
            factory.setFeature("http://xml.org/sax/features/namespaces", false);
            factory.setFeature("http://xml.org/sax/features/namespace-prefixes", false);

            SAXParser saxParser = factory.newSAXParser();

            final StringWriter writer = new StringWriter();
            final XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(writer);

            DefaultHandler2 myHandler = new DefaultHandler2() {

                // True from the elementTag start tag until its end tag; while set, start tags,
                // text and other end tags are dropped.
                boolean skip;
                // Records whether elementTag was seen, so endElement can append newContent before
                // </addressbook> when it was not.
                boolean contactsTagFound = false;
                // Written by the upload callback and read by this thread after the wait.
                boolean isContactSaved = false;
                // Timestamp sent with the upload: the last timestamp attribute rewritten below, or
                // the addressbook's original value when no attribute is rewritten.
                public String timestamp;

                @Override
                public void startDocument() {
                    AppLog.logDebug(TAG, "SyncIssue::startDocument started");
                    try {
                        serializer.startDocument("UTF-8", true);
                    } catch (Exception e) {
                        AppLog.logException(TAG, e.getMessage(), e);
                    }
                    AppLog.logDebug(TAG, "SyncIssue::startDocument ended");
                }

                public void startElement(String namespaceURI, String localName,
                                         String name, Attributes attrs) {
                    try {
                        if (skip)
                            return;

                        // The element being replaced is dropped whole, start tag included, because
                        // newContent carries its own wrapper. Example: with elementTag groups, the
                        // stored <groups><group .../></groups> is replaced by a newContent such as
                        // <groups><group .../><group .../></groups>.
                        if (elementTag.equalsIgnoreCase(name)) {
                            contactsTagFound = true;
                            skip = true;
                        } else {
                            if (name.equalsIgnoreCase("addressbook"))
                                timestamp = attrs.getValue("timestamp");

                            serializer.startTag("", name);

                            for (int i = 0; i < attrs.getLength(); i++) {
                                String attrName = attrs.getQName(i);
                                String attrValue = attrs.getValue(i);
                                // Every timestamp attribute is rewritten with the current time and
                                // the client info.
                                if ("timestamp".equalsIgnoreCase(attrName)) {
                                    attrValue = DateFormatter.getCurrentTimestamp() + " " + Utils.getClientInfo();
                                    timestamp = attrValue;
                                }

                                serializer.attribute("", attrName, attrValue);
                            }
                        }
                    } catch (Exception e) {
                        AppLog.logException(TAG, e.getMessage(), e);
                    }

                }

                public void characters(char[] ch, int start, int length) {
                    try {

                        if (skip)
                            return;

                        // The serializer escapes the text again as it writes it.
                        serializer.text(new String(ch, start, length));
                    } catch (Exception e) {
                        AppLog.logException(TAG, e.getMessage(), e);
                    }
                }

                public void endElement(String namespaceURI, String localName, String name) {
                    try {
                        // Raw XML cannot go through the serializer. Pending serializer output is
                        // therefore flushed into the writer before contactCdata is written
                        // directly, and then </contacts> is closed.
                        if (contactCdata != null && "contacts".equalsIgnoreCase(name)) {
                            serializer.flush();
                            writer.write(contactCdata);
                            serializer.endTag("", name);
                        } else if (elementTag.equalsIgnoreCase(name)) {

                            // At the end of the replaced element, newContent is written raw in its
                            // place and skipping stops. No end tag is written, because the start
                            // tag never was.
                            serializer.flush();
                            writer.write(newContent);

                            skip = false;
                        } else if (!contactsTagFound && "addressbook".equalsIgnoreCase(name)) {
                            // When the document had no elementTag element, newContent is appended
                            // just before </addressbook>. Example: a storage without favourites
                            // gains the new favourites element as its last child.
                            serializer.flush();
                            writer.write(newContent);
                            serializer.endTag("", name);
                        } else if (skip)
                            return;
                        else
                            serializer.endTag("", name);
                    } catch (Exception e) {
                        AppLog.logException(TAG, e.getMessage(), e);
                    }
                }

                @Override
                public void endDocument() {
                    AppLog.logDebug(TAG, "SyncIssue::endDocument started");
                    try {
                        // The copy is saved locally before the upload, so the local file holds the
                        // new content whatever the server answers.
                        serializer.endDocument();
                        serializer.flush();
                        final String data = writer.toString();

                        AppLog.logDebug(TAG, "SyncIssue::SaveContactStorage started");

                        Utils.saveContactStorage(data.getBytes());

                        AppLog.logDebug(TAG, "SyncIssue::SaveContactStorage Ended");

                        Callback<UMSResponse> callback = new Callback<UMSResponse>() {

                            @Override
                            public void onResponse(Call<UMSResponse> arg0, Response<UMSResponse> response) {
                                UMSResponse responseBody = response.body();

                                // Success means a response body that is not an error response; the
                                // pending contacts are then processed through HttpManager.
                                if (responseBody != null && !responseBody.isErrorResponse()) {
                                    isContactSaved = true;
                                    AppLog.logDebug(TAG, "SyncIssue::Fetching the VCard data");

                                    HttpManager.getInstance().processPendingContacts();

                                    AppLog.logDebug(TAG, "Successfully set Contact Storage");
                                } else {
                                    AppLog.logDebug(TAG, "Error setting Contact Storage : " + response.code() + "::" + response.message());

                                    // Any other response, like onFailure, adds a system
                                    // notification built from the contact_parse_error string.
                                    ErrorInfo error = new ErrorInfo(1007,
                                            context.getResources().getString(
                                                    R.string.contact_parse_error), System
                                            .currentTimeMillis());
                                    SystemNotificationManager.getInstance().addNotification(error);
                                }
                                // Both outcomes notify, so the waiting thread always wakes once
                                // the callback runs.
                                synchronized (storageLock) {
                                    AppLog.logDebug(TAG, "SyncIssue::Calling Notify for the wait on Databasemanager");

                                    storageLock.notify();
                                }
                            }

                            @Override
                            public void onFailure(Call<UMSResponse> arg0, Throwable t) {
                                AppLog.logException(TAG, t.getMessage(), t);

                                ErrorInfo error = new ErrorInfo(1007,
                                        context.getResources().getString(
                                                R.string.contact_parse_error), System
                                        .currentTimeMillis());
                                SystemNotificationManager.getInstance().addNotification(error);

                                synchronized (storageLock) {
                                    AppLog.logDebug(TAG, "SyncIssue::Calling Notify for the wait on Databasemanager");

                                    storageLock.notify();
                                }
                            }

                        };


                        // Blocks the calling thread until a callback notifies. Every caller in
                        // this class gets here from its own worker thread, never the main thread.
                        // The upload starts with the lock held, so the callback's notify can only
                        // come once this thread waits.
                        synchronized (storageLock) {
                            HttpManager.getInstance().setContactStorage(timestamp, data, callback);
                            AppLog.logDebug(TAG, "SyncIssue::Wait()");
                            storageLock.wait();
                        }

                        // Only a successful upload marks the transaction successful.
                        // endTransaction without that mark rolls back every database change made
                        // since beginTransaction.
                        if (isContactSaved) {
                            AppLog.logDebug(TAG, "SyncIssue::setTransactionSuccessful");

                            database.getDaoDatabase().setTransactionSuccessful();
                        }

                        AppLog.logDebug(TAG, "SyncIssue::endTransaction");

                        database.getDaoDatabase().endTransaction();

                        // restoreDatabase is called on the copy after the transaction ends,
                        // whatever the outcome.
                        database.restoreDatabase();

                        // Precondition: listener is non-null. 200 reports success and 300 anything
                        // else.
                        listener.onStatusChanged(isContactSaved ? 200 : 300);

                    } catch (Exception e) {
                        AppLog.logException(TAG, e.getMessage(), e);
                    }
                    AppLog.logDebug(TAG, "SyncIssue::endDocument ended");
                }
            };

            // Precondition: fileData holds the stored XML. With no stored file, constructing the
            // stream throws and the catch below reports 300.
            InputStreamReader streamReader = new InputStreamReader(
                    new ByteArrayInputStream(fileData), StandardCharsets.UTF_8);

            InputSource source = new InputSource(streamReader);
            source.setEncoding("UTF-8");
            saxParser.parse(source, myHandler);
        } catch (Exception e) {
            // A failure before or during parsing ends the transaction without marking it
            // successful, so the caller's local changes are rolled back, and the listener gets
            // 300. Exceptions inside the handler's callbacks are logged there and do not reach
            // this block.
            database.getDaoDatabase().endTransaction();

            AppLog.logDebug(TAG, "SyncIssue::endTransaction in exception");
            listener.onStatusChanged(300);

            if (fileData != null)
                AppLog.logDebug(TAG, "Unable to parse Contact Storage XML : " + new String(fileData));

            AppLog.logException(TAG, e.getMessage(), e);
        }
    }

    /**
     * Returns the groups associated with the contactId
     *
     * @param contactId contact id
     * @return List of groups
     */
    public List<Group> getGroupsForContact(String contactId) {
        if (context == null)
            return null;

        DatabaseManager mDatabase = ((IrisApp) context.getApplicationContext()).getDatabase();
        if (mDatabase != null)
            return mDatabase.getGroupsForContact(contactId);

        return null;
    }

    /**
     * The ids go to getContactsByJids as given; a null context or database gives null.
     */
    public List<ContactRecord> getContactsByIds(List<String> ids) {
        if (context == null)
            return null;

        DatabaseManager mDatabase = ((IrisApp) context.getApplicationContext()).getDatabase();
        if (mDatabase != null)
            return mDatabase.getContactsByJids(ids);

        return null;
    }

    /**
     * Returns the first entry with the given type code, such as 8 for mobile. No match, or no
     * number list, gives null.
     */
    public ContactNumber getCommunicationByType(ContactRecord contact, int type) {
        List<ContactNumber> communications = contact.getNumbers();
        if (communications == null)
            return null;

        for (ContactNumber number : communications) {
            if (number.getType() == type)
                return number;
        }

        return null;
    }

    /**
     * Format address
     *
     * @param contactInfo contact whose address is formatted
     * @return address on one line, separated by commas
     */
    public String formatAddressInfo(ChatContact contactInfo) {

        // Joins the non-empty parts in the order street, street 2, city, state, country, postal
        // code, with a comma and space only between present parts. Example: street "1 Main", city
        // "Town" and postal code "12345" give "1 Main, Town, 12345". A contact with no parts gives
        // an empty string.
        if (contactInfo == null)
            return "";

        StringBuffer addressBuffer = new StringBuffer();
        if (!TextUtils.isEmpty(contactInfo.getStreet())) {
            addressBuffer.append(contactInfo.getStreet());
        }

        if (!TextUtils.isEmpty(contactInfo.getStreet2())) {
            if (addressBuffer.length() > 0)
                addressBuffer.append(", ");
            addressBuffer.append(contactInfo.getStreet2());
        }

        if (!TextUtils.isEmpty(contactInfo.getCity())) {
            if (addressBuffer.length() > 0)
                addressBuffer.append(", ");
            addressBuffer.append(contactInfo.getCity());
        }

        if (!TextUtils.isEmpty(contactInfo.getState())) {
            if (addressBuffer.length() > 0)
                addressBuffer.append(", ");
            addressBuffer.append(contactInfo.getState());
        }

        if (!TextUtils.isEmpty(contactInfo.getCountry())) {
            if (addressBuffer.length() > 0)
                addressBuffer.append(", ");
            addressBuffer.append(contactInfo.getCountry());
        }

        if (!TextUtils.isEmpty(contactInfo.getPostalCode())) {
            if (addressBuffer.length() > 0)
                addressBuffer.append(", ");
            addressBuffer.append(contactInfo.getPostalCode());
        }

        return addressBuffer.toString();
    }

    public String formatPostalAddress(ContactRecord contactRecord) {

        // Multi-line form: street, street 2 and city each start a new line, state and postal code
        // follow after a space, and country takes its own last line. Separators appear only after
        // earlier text. Example: "1 Main", "Town", "ST", "12345" and "Land" give "1 Main", a line
        // break, "Town ST 12345", a line break, "Land".
        if (contactRecord == null || contactRecord.getAddress() == null)
            return "";

        StringBuffer addressBuffer = new StringBuffer();
        ContactAddress address = contactRecord.getAddress();

        if (!TextUtils.isEmpty(address.getStreet())) {
            addressBuffer.append(address.getStreet());
        }

        if (!TextUtils.isEmpty(address.getStreet2())) {
            if (addressBuffer.length() > 0)
                addressBuffer.append("\n");

            addressBuffer.append(address.getStreet2());
        }

        if (!TextUtils.isEmpty(address.getCity())) {
            if (addressBuffer.length() > 0)
                addressBuffer.append("\n");

            addressBuffer.append(address.getCity());
        }

        if (!TextUtils.isEmpty(address.getState())) {
            if (addressBuffer.length() > 0)
                addressBuffer.append(" ");

            addressBuffer.append(address.getState());
        }

        if (!TextUtils.isEmpty(address.getPostalCode())) {
            if (addressBuffer.length() > 0)
                addressBuffer.append(" ");

            addressBuffer.append(address.getPostalCode());
        }

        if (!TextUtils.isEmpty(address.getCountry())) {
            if (addressBuffer.length() > 0)
                addressBuffer.append("\n");

            addressBuffer.append(address.getCountry());
        }

        return addressBuffer.toString();
    }

    /**
     * Enqueues to load own contact detail
     */
    public void loadOwnContactAsync() {
        // Runs loadOwnContact on a new thread, so the caller does not wait on its session lookups.
        Runnable runnable = this::loadOwnContact;

        Thread loadOwnContactThread = new Thread(runnable);
        loadOwnContactThread.start();
    }


    /**
     * Loads own contact details
     */
    private void loadOwnContact() {
        // Resolves the user's profile in three tries: a detail lookup by impId, then a lookup by
        // user id, then a contact built from the session profile. contactLookup ends as the key
        // that worked, or as the built contact's jid or user id. Any exception, including a
        // missing session profile, is logged and ends the load.
        ChatContact profileContactInfo = null;

        try {
            String contactLookup = XsiSessionManager.getInstance().getUserProfileData().getImpId();

            if (!TextUtils.isEmpty(contactLookup)) {
                profileContactInfo = XsiSessionManager.getInstance().lookupContactDetail(contactLookup);
            }

            if (profileContactInfo == null) {
                contactLookup = XsiSessionManager.getInstance().getUserProfileData().getUserId();

                if (!TextUtils.isEmpty(contactLookup)) {
                    profileContactInfo = XsiSessionManager.getInstance().lookupContactById(contactLookup);
                }
            }

            if (profileContactInfo == null) {
                profileContactInfo = createProfileContactInfo();

                if (TextUtils.isEmpty(profileContactInfo.getJid())) {
                    contactLookup = profileContactInfo.getUserId();
                } else {
                    contactLookup = profileContactInfo.getJid();
                }
            }

            if (profileContactInfo != null) {
                // ownContactInfo keeps the resolved contact as it is. A clone whose user id is the
                // lookup key goes into the field of the same name as the local variable. Example:
                // an impId "me@host" found by the first lookup gives the clone the user id
                // "me@host".
                setOwnContactInfo(profileContactInfo);

                //Cache the result
                this.profileContactInfo = (ChatContact) profileContactInfo.clone();
                this.profileContactInfo.setUserId(contactLookup);
            }

            // The clone is merged with any stored record, cached under its user id and saved, so
            // later lookups by that key find it.
            ContactRecord record = toContact(this.profileContactInfo);

            cacheContact(record, this.profileContactInfo.getUserId());

            saveContactToDb(record);

        } catch (Exception e) {
            AppLog.logException(TAG, e.getMessage(), e);
        }
    }

    /**
     * Creates profile contact.
     *
     * @return contact built from the user profile, or null without a profile
     */
    private ChatContact createProfileContactInfo() {

        // Builds the profile from session data: the jid from impId, the user id from userId with
        // impId as fallback, and the work phone and extension from the profile. Null without a
        // profile.
        UserProfileData profileData = XsiSessionManager.getInstance().getUserProfileData();
        if (profileData != null) {
            ChatContact contact = new ChatContact();

            contact.setFirstName(profileData.getFirstName());
            contact.setLastName(profileData.getLastName());

            contact.setJid(profileData.getImpId());
            contact.setUserId(TextUtils.isEmpty(profileData.getUserId()) ? profileData.getImpId() : profileData.getUserId());
            contact.setWorkPhone(profileData.getOwnPhoneNumber());
            contact.setExtension(profileData.getExtension());

            return contact;
        }

        return null;
    }

    /**
     * Creates a ContactRecord from a phone number.
     *
     * @param phoneNumber phone number or jid
     * @return new contact record
     */
    public ContactRecord createContactForNumber(String phoneNumber) {
        // A phone number becomes a record with the number as impId and phone number and a single
        // mobile entry. Anything else is treated as a jid and used as impId, jid and every name.
        // Its empty address and details are keyed by it, and its single type 1 entry has a fixed
        // code and no number. Nothing is saved.
        ContactRecord contact = null;

        if (Utils.isPhoneNumber(phoneNumber)) {
            contact = new ContactRecord();
            contact.setImpId(phoneNumber);
            contact.setPhoneNumber(phoneNumber);

            ArrayList<ContactNumber> numbers = new ArrayList<ContactNumber>();
            ContactNumber number = new ContactNumber();
            number.setContactId(phoneNumber);
            number.setType(8);
            number.setNumber(phoneNumber);

            numbers.add(number);

            contact.setNumbers(numbers);
        } else {
            contact = new ContactRecord();
            contact.setImpId(phoneNumber);
            contact.setDisplayName(phoneNumber);
            contact.setFirstName(phoneNumber);
            contact.setLastName(phoneNumber);
            contact.setJid(phoneNumber);

            ContactAddress address = new ContactAddress();
            address.setContactId(phoneNumber);
            contact.setAddress(address);

            ContactDetails details = new ContactDetails();
            details.setContactId(phoneNumber);
            contact.setDetails(details);

            ArrayList<ContactNumber> numbers = new ArrayList<ContactNumber>();
            ContactNumber number = new ContactNumber();
            number.setContactId(phoneNumber);
            number.setType(1);
            number.setCode("0000");

            numbers.add(number);

            contact.setNumbers(numbers);
        }

        return contact;
    }

    /**
     * Resolve contact info.
     *
     * @param contact contact to resolve
     * @return resolved contact, or the given one
     */
    public ChatContact resolveContactInfo(ChatContact contact) {

        // Acts only when the contact's jid equals its user id, ignoring case; any other contact is
        // returned as given. The user's own profile is returned when the jid matches it. Otherwise
        // a stored record with a non-empty user id replaces the contact. Example: jid and user id
        // both "b@host", with a stored record whose user id is "u9", give a contact whose user id
        // is "u9".
        if (contact == null || TextUtils.isEmpty(contact.getJid())
                || !contact.getJid().equalsIgnoreCase(contact.getUserId()) || context == null)
            return contact;

        ChatContact profileContact = ContactsManager.getInstance().getOwnContactInfo();

        if (profileContact != null
                && !TextUtils.isEmpty(profileContact.getJid())
                && profileContact.getJid().equalsIgnoreCase(contact.getJid())) {

            return profileContact;
        }

        ChatContact contactInfo = null;
        DatabaseManager mDatabase = ((IrisApp) context.getApplicationContext()).getDatabase();

        if (mDatabase != null) {
            ContactRecord record = mDatabase.findContact(contact.getJid());

            if (record != null && !TextUtils.isEmpty(record.getUserId())) {
                contactInfo = ContactsManager.getInstance().toContactInfo(record);

                // toContactInfo sets the impId as the user id, so the record's own user id is put
                // back.
                contactInfo.setUserId(record.getUserId());
                return contactInfo;
            } else {
                return contact;
            }
        } else
            return contact;
    }

    /**
     * Sorts a list of Contacts
     *
     * @param chatContacts contacts to sort
     */
    public void sortContactInfos(List<ChatContact> chatContacts) {
        // Names are compared lowercased. The field chosen by Utils.sortByFirstName is the primary
        // key and the other field breaks ties. A non-empty display name replaces that contact's
        // primary key with Utils.getDisplayName, and an empty key also falls back to it. Any
        // exception, such as one from a null contact, makes the pair compare equal.
        Collections.sort(chatContacts, new Comparator<ChatContact>() {

            @Override
            public int compare(ChatContact contact1, ChatContact contact2) {
                try {
                    String lhsFirst = null;
                    String lhsLast = null;
                    String rhsFirst = null;
                    String rhsLast = null;

                    if (contact1 != null) {
                        lhsFirst = contact1.getFirstName();
                        lhsLast = contact1.getLastName();
                        if (!TextUtils.isEmpty(lhsFirst))
                            lhsFirst = lhsFirst.toLowerCase();
                        if (!TextUtils.isEmpty(lhsLast))
                            lhsLast = lhsLast.toLowerCase();
                    }

                    if (contact2 != null) {
                        rhsFirst = contact2.getFirstName();
                        rhsLast = contact2.getLastName();
                        if (!TextUtils.isEmpty(rhsFirst))
                            rhsFirst = rhsFirst.toLowerCase();
                        if (!TextUtils.isEmpty(rhsLast))
                            rhsLast = rhsLast.toLowerCase();
                    }

                    if (Utils.sortByFirstName) {
                        // When Utils.shouldSwapNames says so, first and last names trade places
                        // before comparing. Example: first names "Beta" and "alpha", with no
                        // display names, compare "beta" with "alpha", so the second contact sorts
                        // first.
                        if (Utils.shouldSwapNames(lhsFirst, lhsLast)) {
                            String temp = lhsLast;
                            lhsLast = lhsFirst;
                            lhsFirst = temp;
                        }

                        if (!TextUtils.isEmpty(contact1.getDisplayName()))
                            lhsFirst = null;

                        if (Utils.shouldSwapNames(rhsFirst, rhsLast)) {
                            String temp = rhsLast;
                            rhsLast = rhsFirst;
                            rhsFirst = temp;
                        }

                        if (!TextUtils.isEmpty(contact2.getDisplayName()))
                            rhsFirst = null;

                        int compareResult = (TextUtils.isEmpty(lhsFirst) ? Utils.getDisplayName(contact1) : lhsFirst)
                                .compareTo(TextUtils.isEmpty(rhsFirst) ? Utils.getDisplayName(contact2) : rhsFirst);

                        if (compareResult == 0) {
                            compareResult = (TextUtils.isEmpty(lhsLast) ? Utils.getDisplayName(contact1) : lhsLast)
                                    .compareTo(TextUtils.isEmpty(rhsLast) ? Utils.getDisplayName(contact2) : rhsLast);
                        }

                        return compareResult;
                    } else {
                        if (!TextUtils.isEmpty(contact1.getDisplayName()))
                            lhsLast = null;

                        if (!TextUtils.isEmpty(contact2.getDisplayName()))
                            rhsLast = null;


                        int compareResult = (TextUtils.isEmpty(lhsLast) ? Utils.getDisplayName(contact1) : lhsLast).compareTo(TextUtils.isEmpty(rhsLast) ? Utils.getDisplayName(contact2) : rhsLast);

                        if (compareResult == 0) {
                            compareResult = (TextUtils.isEmpty(lhsFirst) ? Utils.getDisplayName(contact1) : lhsFirst)
                                    .compareTo(TextUtils.isEmpty(rhsFirst) ? Utils.getDisplayName(contact2) : rhsFirst);
                        }

                        return compareResult;

                    }
                } catch (Exception e) {
                    AppLog.logException(TAG, e.getMessage(), e);
                }

                return 0;
            }

        });
    }

    /**
     * Gets the sources enabled for directory/personal search.
     *
     * @return enabled directory sources, all of them without a configuration
     */
    public List<DirectoryType> getEnabledSources() {

        // Adds each source the configuration enables, in a fixed order; without a configuration,
        // all four are returned.
        List<DirectoryType> sources = new ArrayList<DirectoryType>();
        ConfigDetailsBean configBean = Utils.getConfigDetails();
        if (configBean != null) {
            if (configBean.getEnterpriseSourceEnabled())
                sources.add(DirectoryType.ENTERPRISE);

            if (configBean.getPersonalSourceEnabled()) {
                sources.add(DirectoryType.PERSONAL);
            }

            if (configBean.getEnterpriseCommonSourceEnabled()) {
                sources.add(DirectoryType.ENTERPRISE_COMMON);
            }

            if (configBean.getGroupCommonSourceEnabled()) {
                sources.add(DirectoryType.GROUP_COMMON);
            }
        } else {
            sources.add(DirectoryType.ENTERPRISE);
            sources.add(DirectoryType.PERSONAL);
            sources.add(DirectoryType.ENTERPRISE_COMMON);
            sources.add(DirectoryType.GROUP_COMMON);
        }

        return sources;
    }

    /**
     * Saves Contact Info to Database.
     *
     * @param contactInfos contacts to save
     */
    public void saveContactInfosToDb(ArrayList<ChatContact> contactInfos) {

        // Each contact is merged with any stored record by toContact, given source 1 and stamped
        // with the current time. All are then saved in one call under the TAG lock shared with
        // saveContactStorage.
        List<ContactRecord> contacts = new ArrayList<ContactRecord>();
        for (ChatContact contactInfo : contactInfos) {
            ContactRecord contact = toContact(contactInfo);
            contact.setSource(1);
            contact.setLastUpdated("" + System.currentTimeMillis());


            contacts.add(contact);
        }

        DatabaseManager mDatabase = ((IrisApp) context.getApplicationContext()).getDatabase();
        synchronized (TAG) {
            mDatabase.saveContacts(contacts, false);
        }
    }

    /**
     * Reads a page of up to limit contacts and removes the user's own record. That record is found
     * through findContactByImpId, so a miss also starts a background fetch of the user by jid.
     */
    public ArrayList<ChatContact> getSavedContacts(int limit) {

        AppLog.logDebug(TAG, "Getting saved synched contacts from db");
        DatabaseManager mDatabase = ((IrisApp) context.getApplicationContext()).getDatabase();

        List<ContactRecord> contacts = mDatabase.getContactsPage(limit);

        ContactRecord contact = ContactsManager.getInstance().findContactByImpId(HttpManager.getInstance().getUserJid());
        ArrayList<ChatContact> contactInfos = new ArrayList<ChatContact>();

        if (contacts != null) {
            contacts.remove(contact);
            for (ContactRecord record : contacts) {
                contactInfos.add(toContactInfo(record));
            }
        }

        return contactInfos;
    }

    /**
     * Returns the number of synced contacts
     *
     * @return number of synced contacts
     */
    public int getContactCount() {
        DatabaseManager database = ((IrisApp) context.getApplicationContext()).getDatabase();
        if (database != null)
            return database.getContactCount();

        return 0;
    }

    /**
     * Clear synced device contacts
     */
    public void clearContacts() {
        DatabaseManager database = ((IrisApp) context.getApplicationContext()).getDatabase();
        if (database != null)
            database.deleteSyncedContacts();
    }


    /**
     * Chooses the lookup fetchContactAsync makes. IMP_ID, NUMBER and USER_ID query the session by
     * that kind of id, and COMBINATION_SEARCH searches the local database instead.
     */
    public enum SearchType {
        IMP_ID,
        NUMBER,
        USER_ID,
        COMBINATION_SEARCH
    }


    /**
     * Marshall the Contact to Non Premium format
     *
     * @param contact contact to update
     */
    public void removeBwUserId(ContactRecord contact) {

        // Clears the jid and the user id, then removes only the first bw_userid entry.
        contact.setJid(null);
        contact.setUserId(null);

        List<ContactNumber> commDetails = contact.getNumbers();

        if (commDetails != null) {
            for (ContactNumber contNumber : commDetails) {
                String cdata = contNumber.getTypeName();

                if ("bw_userid".equalsIgnoreCase(cdata)) {
                    commDetails.remove(contNumber);
                    // Leaving the loop right after the removal keeps the for-each iterator from
                    // failing with ConcurrentModificationException on its next step.
                    break;
                }
            }
        }
    }

    /**
     * Get vCardBean with the jid as key
     *
     * @param key , jid of vCardBean
     * @return vCardBean , corresponding vCardBean to the jid.
     */
    public VCardBean getVCard(String key) {
        // Reads the vCard stored under the given key; null without a database.
        DatabaseManager database = ((IrisApp) context.getApplicationContext()).getDatabase();
        if (database != null) {
            return database.getVCard(key);
        }
        return null;
    }

    /**
     * Subscription of the running phone lookup, kept so that cancelPhoneLookup and the next
     * startPhoneLookup can dispose it.
     */
    private io.reactivex.observers.ResourceObserver searchDisposable;

    /**
     * Start Phone Lookup.
     *
     * @param numbers phone numbers to look up
     */
    public void startPhoneLookup(ArrayList<String> numbers) {
        // Each number is looked up on the io scheduler, misses are filtered out, and hits are
        // handled on the main thread. A previous run is disposed first, so only the latest list is
        // processed.
        cancelPhoneLookup();
        searchDisposable = (io.reactivex.observers.ResourceObserver)
                Observable.fromIterable(numbers)
                        .flatMap(new Function() {

                            @Override
                            public Object apply(Object t) throws Exception {
                                String number = (String) t;
                                return lookupPhoneContact(number);
                            }

                            public ObservableSource<Pair<ContactRecord, String>> lookupPhoneContact(String number) throws Exception {
                                ContactRecord record = null;
                                // Separators are stripped for the server lookup, but the pair
                                // keeps the original text, which becomes the cache and call log
                                // key.
                                ChatContact info = XsiSessionManager.getInstance().lookupContactByNumber(PhoneNumberUtils.stripSeparators(number));
                                if (info != null)
                                    record = ContactsManager.getInstance().toContact(info);
                                return Observable.just(new Pair<ContactRecord, String>(record, number));
                            }
                        })
                        .filter(new Predicate() {
                            @Override
                            public boolean test(Object t) throws Exception {
                                return hasContact((Pair<ContactRecord, String>) t);
                            }

                            public boolean hasContact(Pair<ContactRecord, String> t) throws Exception {
                                // Keeps only numbers the server resolved, since a miss leaves the
                                // pair's record null.
                                return t.first != null;
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new io.reactivex.observers.ResourceObserver() {
                            @Override
                            public void onNext(Object t) {
                                cacheFoundContact((Pair<ContactRecord, String>) t);
                            }

                            // Same steps as numberLookupListener: cache under the number, queue a
                            // fetch for a jid, and add a call log entry when a name exists.
                            public void cacheFoundContact(Pair<ContactRecord, String> pair) {
                                ContactRecord record = pair.first;
                                String number = pair.second;

                                AppLog.logDebug(TAG, "Found the contact for " + number);
                                ContactsManager.getInstance().cacheContact(record, number);

                                String name = Utils.getContactName(record);
                                String jid = record.getJid();
                                String details = Utils.getContactDetails(record);

                                if (!TextUtils.isEmpty(jid))
                                    HttpManager.getInstance().queueContactFetch(jid);

                                if (!TextUtils.isEmpty(name))
                                    CallLogManager.getInstance().putEntry(number, name, jid, details);
                            }

                            @Override
                            public void onError(Throwable t) {
                                // An error ends the stream, so numbers not yet looked up are
                                // dropped until the next start.
                                AppLog.logDebug(TAG, "onError" + t.getMessage());

                            }

                            @Override
                            public void onComplete() {
                                AppLog.logDebug(TAG, "onComplete");
                            }
                        });
    }

    public void cancelPhoneLookup() {
        // Disposing stops further results from reaching the cache and the call log.
        if (searchDisposable != null && !searchDisposable.isDisposed())
            searchDisposable.dispose();
    }

    /**
     * Update contact cache.
     *
     * @param contact contact replacing the cached entries
     */
    public void updateCacheEntry(ContactRecord contact) {
        // Replaces only entries that already exist, under the contact's jid and under the
        // normalized form of each of its numbers. Keys for impId or user id, and keys not yet
        // cached, are left untouched.
        if (contactCache != null) {
            if (contactCache.containsKey(contact.getJid())) {
                contactCache.remove(contact.getJid());
                contactCache.put(contact.getJid(), contact);
            }
            List<ContactNumber> numbers = contact.getNumbers();

            if (numbers != null) {
                for (ContactNumber contactNumber : numbers) {
                    String number = Utils.normalizeNumber(contactNumber.getNumber());
                    if (contactCache.containsKey(number)) {
                        contactCache.remove(number);
                        contactCache.put(number, contact);
                    }
                }
            }
        }
    }
}
