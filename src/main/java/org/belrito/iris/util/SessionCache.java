package org.belrito.iris.util;

import android.webkit.CookieManager;

/**
 * The web session of the signed-in user: the cookies the Hub and web screens keep.
 */
public class SessionCache {
    private static SessionCache instance;

    public static synchronized SessionCache getInstance() {
        if (instance == null) {
            instance = new SessionCache();
        }
        return instance;
    }

    /**
     * Drops every cookie, so the next user starts a new web session.
     */
    public void clear() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }
}
