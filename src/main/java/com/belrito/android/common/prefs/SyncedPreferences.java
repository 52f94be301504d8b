/*
 * Serializes access to one EncryptedPreferences by locking on it, opening the store before each
 * put or get and calling close afterwards, so concurrent callers of one instance never interleave
 * those steps.
 */
package com.belrito.android.common.prefs;

import android.content.Context;

public class SyncedPreferences {

    private final EncryptedPreferences store;

    public SyncedPreferences(Context ctx) {
        store = new EncryptedPreferences(ctx);
    }

    public void put(String key, String value) {
        synchronized (store) {
            store.open();
            store.put(key, value);
            store.close();
        }
    }

    public String get(String key, String defaultValue) {
        synchronized (store) {
            store.open();
            String value = store.get(key, defaultValue);
            store.close();
            return value;
        }
    }

}
