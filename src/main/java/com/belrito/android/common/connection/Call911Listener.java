package com.belrito.android.common.connection;

/**
 * The login screen's side of the emergency (E911) location check.
 */
public interface Call911Listener {

    /** The location is confirmed; the login goes on. */
    void continueLogin();

    /** The location page is open; the login goes on when the screen comes back. */
    void continueLoginOnResume();

    void onVerificationSuccessful();

    void cancelLogin();
}
