package org.belrito.iris.datamodel;

/**
 * A contact entry of a list kept in the user's preferences as JSON (PreferenceUtil's
 * setContactEntries/getContactEntries); nothing reads its fields yet.
 */
public class ContactEntry {
}
