/*
 * Holds a string key and value, set once in the constructor and only readable afterwards.
 */
package com.belrito.android.common.prefs;

public class KeyValuePair {

    private String key;
    private String value;

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

}
