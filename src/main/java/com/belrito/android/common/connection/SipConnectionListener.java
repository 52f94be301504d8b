package com.belrito.android.common.connection;

/**
 * SIP login and logout results, and whether calls can be made.
 */
public interface SipConnectionListener {

    /** A login of an account that was already set up (reconnect) is over. */
    void onSipQuickLoginCompleted();

    /** A full login is over (connected or not: ask isConnected). */
    void onSipLoginCompleted();

    void onSipLogoutCompleted();

    void onCallFunctionalityAvailable();

    void onCallFunctionalityUnavailable();
}
