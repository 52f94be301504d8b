package com.belrito.android.xsilibrary;

/**
 * Told when the server stops accepting a session's credentials.
 */
public interface SignOutListener {

    void onSignOut();
}
