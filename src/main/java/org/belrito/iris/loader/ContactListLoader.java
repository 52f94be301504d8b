package org.belrito.iris.loader;

import android.content.Context;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.calls.CallLogManager;
import org.belrito.iris.calls.ContactCache;
import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.datamodel.db.CallLog;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.Utils;

/**
 * Async loader for the call log that resolves and caches contact details for each entry.
 */
public class ContactListLoader extends AsyncTaskLoader {
    /**
     * Last list handed out; onStartLoading redelivers it instead of reloading, and onReset drops
     * it.
     */
    private List<CallLog> contacts;
    private ArrayList<String> unresolvedNumbers;
    /**
     * If null, loadContacts returns null without reading any call logs.
     */
    private CallLogManager contactCache = CallLogManager.getInstance();

    @Override
    public void deliverResult(Object data) {
        // Routes every result through deliverContacts, which must call super.deliverResult so it
        // does not recurse back here.
        deliverContacts((List<CallLog>)data);
    }

    /**
     * This is where the bulk of our work is done.  This function is
     * called in a background thread and should generate a new set of
     * data to be published by the loader.
     */
    @Override
    public Object loadInBackground() {
        List<CallLog> contacts = loadContacts();
        return contacts;
    }

    /**
     * Called if the task was canceled before it was completed.  Gives us a
     * chance to clean up the data.
     */
    @Override
    public void onCanceled(Object data) {
        // deliverCanceled calls super.onCanceled; calling onCanceled from there would recurse back
        // here.
        deliverCanceled((List<CallLog>)data);
    }

    /**
     * Instantiates and configures a new instance of a contact loader.
     * @param context The context.
     */
    public ContactListLoader(Context context) {
        super(context);
    }

    /**
     * Reads through the call log and resolves the contact details of each entry.
     * @return The list of call log entries.
     */
    public List<CallLog> loadContacts() {
        // Stays null, and is returned as null, when the manager or its call log list is missing.
        List<CallLog> list = null;
        if (contactCache != null) {
            list = contactCache.loadCallLogs();
            if (list != null) {
                // The same list object is reused on each load and cleared first, so it holds only
                // this pass's numbers.
                if (unresolvedNumbers == null) {
                    unresolvedNumbers = new ArrayList<>();
                } else {
                    unresolvedNumbers.clear();
                }
                for (CallLog callLog : list) {
                    String number = callLog.getNumber();
                    // Empty numbers and numbers CallLogManager already has are skipped, so each
                    // load resolves only new numbers.
                    if (!TextUtils.isEmpty(number) && !CallLogManager.getInstance().hasEntry(number)) {
                        String name = null;
                        String uri = null;
                        String initials = null;
                        ContactRecord record = ContactsManager.getInstance().lookupContactByNumber(number);
                        // A number is queued once, however many call log entries share it.
                        if (record == null && !unresolvedNumbers.contains(number)) {
                            // queue up a live lookup of unresolved numbers
                            unresolvedNumbers.add(number);
                        }
                        if (record != null) {
                            // If the record is found in the local contacts, use that
                            name = Utils.getFormattedStoredName(record);
                            uri = record.getImpId();
                            initials = Utils.getStoredContactName(record);
                            if (!TextUtils.isEmpty(uri)) {
                                DatabaseManager db = ((IrisApp)(Utils.getContext().getApplicationContext())).getDatabase();
                                // The vCard is fetched only when the database has none for this
                                // URI. Without a database, nothing is queued.
                                if (db != null && db.getVCard(uri) == null) {
                                    // queue up the fetch of the vcard
                                    HttpManager.getInstance().queueContactFetch(uri);
                                }
                            }
                        } else {
                            // try to retrieve the information from a local cache lookup
                            ContactCache.ContactEntry entry = ContactCache.getInstance().lookupContact(number);
                            // Cache entries are used only for numbers longer than four characters
                            // and only when they have a contact id. Shorter numbers fall through
                            // to the call log's own display name.
                            if (number.length() > 4) {
                                if (entry != null) {
                                    if (entry.getContactId() != null) {
                                        name = entry.getName();
                                        uri = entry.getUri();
                                    }
                                }
                            }

                            if (TextUtils.isEmpty(name)) {
                                // fall back to the name stored with the call log entry
                                name = callLog.getName();
                            }

                            if (!TextUtils.isEmpty(name)) {
                                initials = Utils.getInitialsForNames(name, null);
                            }

                            // Reached only with no usable name, so initials come from the number
                            // itself.
                            if (TextUtils.isEmpty(initials)) {
                                // default to the start letter of the number (which is probably extension)
                                initials = Utils.getSectionLetter(number);
                            }
                        }


                        // Without a name nothing is stored, so hasEntry stays false and the number
                        // is tried again on the next load.
                        if (!TextUtils.isEmpty(name)) {
                            CallLogManager.getInstance().putEntry(number, name, uri, initials);
                        }

                    }
                }
                // One batched lookup per load, and only when some number had no local contact
                // record.
                if (unresolvedNumbers.size() > 0) {
                    ContactsManager.getInstance().startPhoneLookup(unresolvedNumbers);
                }
            }
        }
        return list;
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override protected void onStartLoading() {
        // Cached data is delivered without a new background load; forceLoad runs only when nothing
        // is cached yet.
        if (contacts != null) {
            // Use cached data if we have it
            deliverContacts(contacts);
        }
        if (contacts == null) {
            forceLoad();
        }
    }

    /**
     * Deliver the entries to the client.
     * @param contacts The list of call log entries.
     */
    public void deliverContacts(List<CallLog> contacts) {
        // Stored before delivery so a later onStartLoading can redeliver it.
        this.contacts = contacts;

        if (isStarted()) {
            super.deliverResult(this.contacts);
        }
    }

    /**
     * Called if the task was canceled before it was completed.  Gives us a
     * chance to clean up the data.
     * @param contacts The list of call log entries.
     */
    public void deliverCanceled(List<CallLog> contacts) {
        super.onCanceled(contacts);
    }

    /**
     * Handles a request to reset the Loader.
     */
    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // Clearing the cache makes the next start do a fresh load.
        if (contacts != null) {
            contacts = null;
        }
    }
}
