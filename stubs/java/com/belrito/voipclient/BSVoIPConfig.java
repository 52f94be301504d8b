package com.belrito.voipclient;

import com.belrito.xsicore.XsiSettings;

/**
 * Stand-in for the VoIP engine SDK's account configuration: the SIP credentials and domain, and
 * the XSI settings the engine would use for push notification retrieval.
 */
public class BSVoIPConfig {

    final String user;
    final String password;
    final String domain;
    final XsiSettings xsiSettings;

    public BSVoIPConfig(String user, String password, String domain, XsiSettings xsiSettings) {
        this.user = user;
        this.password = password;
        this.domain = domain;
        this.xsiSettings = xsiSettings;
    }

    /**
     * Push retrieval needs the XSI settings of the account.
     */
    public boolean isVoIPPushNotificationsEnabled() {
        return xsiSettings != null && xsiSettings.hasUser();
    }
}
