package com.belrito.android.umslibrary.http;

/**
 * Thread ids for links and notifications. They must equal the window ids the message history
 * computes, so this is the same hash as HashUtils.
 */
public class UmsHashUtils {

    public static String hash(String text) {
        return HashUtils.hash(text);
    }
}
