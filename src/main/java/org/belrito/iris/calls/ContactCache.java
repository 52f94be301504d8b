/*
 * Keeps an in-memory map from a phone number to the contact name, id, photo and URI found for it
 * in the Android contacts provider. lookupContact first asks getEntry. On a miss it runs a
 * PhoneLookup query and stores the outcome through putEntry, even when nothing matched, then reads
 * it back. getEntry, putEntry and the key snapshot in reloadAll all lock the same instance
 * monitor, and reloadAll re-queries every cached number on a background thread. loadPhoneNumbers
 * is separate: it fills a Contact's home, mobile and work numbers from its phone data rows.
 */
package org.belrito.iris.calls;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import com.belrito.android.common.permissions.PermissionChecker;

import org.belrito.iris.datamodel.Contact;
import org.belrito.iris.util.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ContactCache {

    /**
     * Created lazily by getInstance and never replaced, so every caller shares one map.
     */
    private static ContactCache instance;

    /**
     * Keyed by the exact string given to lookupContact, with no normalization, so "555-1234" and
     * "5551234" are separate entries.
     */
    public HashMap<String, ContactEntry> entries = null;

    /**
     * Fields are set only by putEntry. A cached entry whose name and contactId are null records a
     * lookup that found no contact.
     */
    public static class ContactEntry {
        private String  name = null;
        private Long    contactId = null;
        private Bitmap  photo = null;
        private String  uri = null;


        public String getName() { return name; }

        public Long getContactId() { return contactId; }

        public Bitmap getPhoto() { return photo; }

        public String getUri() { return uri; }
    }

    private ContactCache() {
        this.entries = new HashMap<String, ContactEntry>();
    }

    public static ContactCache getInstance() {

        if(instance == null) {
            instance = new ContactCache();
        }
        return instance;
    }

    /**
     * Returns null both for a null number and for a number never looked up. A number looked up
     * without a match returns an entry with null fields.
     */
    public synchronized ContactEntry getEntry(String phoneNumber) {
        if ((phoneNumber != null) && (entries != null)) {
            return entries.get(phoneNumber);
        } else {
            return null;
        }
    }

    /**
     * Reads every phone data row whose CONTACT_ID equals the contact's id, in cursor order. A
     * later row of the same type overwrites the number stored by an earlier one.
     */
    public void loadPhoneNumbers(Contact contact) {

        Cursor contactNumbers = null;

        contactNumbers = Utils.getContext().getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null, // projection
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[] { contact.getContactId() },
                null);

        if (contactNumbers != null) {

            while (contactNumbers.moveToNext()) {

                int columnIndex = contactNumbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                if (columnIndex == -1) {
                    continue;
                }
                // The TYPE column is read as text and parsed, with TYPE_OTHER passed to
                // Utils.parseInt as the second argument.
                int type = Utils.parseInt(contactNumbers.getString(columnIndex), ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);

                columnIndex = contactNumbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                String phone = null;
                if (columnIndex != -1) {
                    phone = contactNumbers.getString(columnIndex);
                    // Only numbers made of digits, parentheses, dashes, dots and whitespace are
                    // stripped, so "(555) 123-4567" becomes "5551234567". A number containing '+'
                    // or letters does not match and is kept exactly as stored.
                    if (phone != null && phone.matches("[0-9\\(\\)\\-\\.\\s]+")) {
                        phone = phone.replaceAll("[\\(\\)\\-\\.\\s]+", "");
                    }
                }

                if (TextUtils.isEmpty(phone)) {
                    continue;
                }

                // Types with no case here, such as fax numbers, are skipped without being stored.
                switch (type) {
                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                    contact.setHomeNumber(phone);
                    break;

                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                    contact.setMobileNumber(phone);
                    break;

                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                    contact.setWorkNumber(phone);
                    break;

                // An untyped number only fills a work or home slot that is still empty, so it
                // never replaces a typed number read earlier. A typed row read later still
                // replaces it.
                case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                    if (TextUtils.isEmpty(contact.getWorkNumber())) {
                        contact.setWorkNumber(phone);
                    }

                    if (TextUtils.isEmpty(contact.getHomeNumber())) {
                        contact.setHomeNumber(phone);
                    }

                    break;
                }

            }

            contactNumbers.close();

        }
    }

    /**
     * A null number stores nothing and returns false. Otherwise any existing entry for the number
     * is replaced, and the URI is kept as its string form.
     */
    public synchronized boolean putEntry(String phoneNumber, String name, Long contactId, Bitmap img, Uri contactUri) {

        if (phoneNumber != null) {

            ContactEntry e = new ContactEntry();
            e.name = name;
            e.contactId = contactId;
            e.photo = img;
            if (contactUri != null) {
                e.uri = contactUri.toString();
            }

            entries.put(phoneNumber, e);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Without the contacts permission this returns null and caches nothing, so a later call with
     * the permission granted still runs the query. The photo is never looked up here, so cached
     * entries keep a null photo.
     */
    public ContactEntry lookupContact(final String phoneNumber) {
        if (!PermissionChecker.hasContactsPermission()) {
            return null;
        }
        Long contactId = null;
        String name = null;
        Bitmap photo = null;
        Uri contactUri = null;

        ContactEntry ce = getEntry(phoneNumber);

        if (ce == null) {

            // Get name of call from phone address book
            ContentResolver contactHelper = Utils.getContext().getContentResolver();

            Uri contactUriReference = null;
            // An empty number skips the query, but an empty entry is still cached under "". A null
            // number also skips it, and because putEntry rejects null the method returns null.
            if (phoneNumber != null && phoneNumber.length() > 0) {
                contactUriReference = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            }

            Cursor cursor = null;

            if (contactHelper != null && contactUriReference != null) {
                cursor = contactHelper.query(contactUriReference, new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME }, null, null, null);
            }
            // Only the first matching row is used when several contacts share the number.
            if (cursor != null && cursor.moveToFirst()) {
                contactId = cursor.getLong(cursor.getColumnIndex(PhoneLookup._ID));
                contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
                name = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
            }

            if (cursor != null) {
                cursor.close();
            }

            // Misses are cached too, so an unknown number is not queried again until reloadAll
            // runs.
            putEntry(phoneNumber, name, contactId, photo, contactUri);

            ce = getEntry(phoneNumber);
        }

        return ce;
    }

    /**
     * Runs on a new thread and returns at once. Between the clear and each re-lookup, getEntry
     * returns null for those numbers.
     */
    public void reloadAll() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Set<String> keys = new HashSet<>();
                // The same monitor as getEntry and putEntry, so the snapshot and clear happen
                // together. The lookups then run outside the lock, and each stores its result
                // through putEntry.
                synchronized (ContactCache.this) {
                    if (ContactCache.this.entries != null && ContactCache.this.entries.size() > 0) {
                        // copy the keys, the key set view empties with the map
                        keys.addAll(ContactCache.this.entries.keySet());
                        ContactCache.this.entries.clear();
                    }
                }
                for (String key : keys) {
                    lookupContact(key);
                }
            }
        }).start();
    }
}
