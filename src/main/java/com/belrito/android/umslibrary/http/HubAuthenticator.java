package com.belrito.android.umslibrary.http;

/**
 * Token authentication for the hub: the user name with the session token in place of the
 * password, sent as a Basic Authorization header on every request.
 */
public class HubAuthenticator extends BasicAuthInterceptor {

    public HubAuthenticator(String user, String token) {
        super(user, token == null ? "" : token);
    }
}
