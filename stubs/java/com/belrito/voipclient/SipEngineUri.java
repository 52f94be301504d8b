package com.belrito.voipclient;

/**
 * Part of the VoIP engine stand-in: a parsed SIP address, from "sip:user@domain",
 * "Name <sip:user@domain>" or a bare number (which takes the account's domain).
 */
final class SipEngineUri implements IUri {

    private final String user;
    private final String displayName;
    private final String domain;

    SipEngineUri(String user, String displayName, String domain) {
        this.user = user;
        this.displayName = displayName;
        this.domain = domain;
    }

    static SipEngineUri parse(String uri, String defaultDomain) {
        String text = uri.trim();
        String name = "";
        int open = text.indexOf('<');
        if (open >= 0 && text.indexOf('>', open) > open) {
            name = text.substring(0, open).trim().replace("\"", "");
            text = text.substring(open + 1, text.indexOf('>', open));
        }
        if (text.startsWith("sip:") || text.startsWith("tel:")) {
            text = text.substring(4);
        }
        int params = text.indexOf(';');
        if (params >= 0) {
            text = text.substring(0, params);
        }
        int at = text.indexOf('@');
        String user = at >= 0 ? text.substring(0, at) : text;
        String domain = at >= 0 ? text.substring(at + 1) : defaultDomain;
        return new SipEngineUri(user, name, domain);
    }

    @Override
    public String getUserName() {
        return user;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getDomain() {
        return domain;
    }

    @Override
    public String toString() {
        return "sip:" + user + (domain == null || domain.isEmpty() ? "" : "@" + domain);
    }
}
