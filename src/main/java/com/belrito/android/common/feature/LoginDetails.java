/*
 * Holds one login's user name, password, server, domain and e-mail, fixed in the constructor.
 * FeatureManager builds it from the host's stored details and hands it to the host's launchCall.
 */
package com.belrito.android.common.feature;

/**
 * The account a login is made with.
 */
public class LoginDetails {

    private final String userName;
    private final String password;
    private final String server;
    private final String domain;
    private final String email;

    public LoginDetails(String userName, String password, String server, String domain, String email) {
        this.userName = userName;
        this.password = password;
        this.server = server;
        this.domain = domain;
        this.email = email;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getServer() {
        return server;
    }

    public String getDomain() {
        return domain;
    }

    public String getEmail() {
        return email;
    }
}
