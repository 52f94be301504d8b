package com.belrito.voipclient;

/**
 * Stand-in for the VoIP engine SDK's SIP address: the user, display name and domain parts of a URI.
 */
public interface IUri {

    String getUserName();

    String getDisplayName();

    String getDomain();
}
