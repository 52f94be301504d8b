package com.belrito.android.umslibrary.http;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Token authentication for the hub: the user name with the session token in place of the
 * password, sent as a Basic Authorization header on every request.
 */
public class HubAuthenticator implements Interceptor {

    private final String credentials;

    public HubAuthenticator(String user, String token) {
        credentials = Credentials.basic(user, token == null ? "" : token);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder().header("Authorization", credentials).build());
    }
}
