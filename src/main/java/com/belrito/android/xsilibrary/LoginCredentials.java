package com.belrito.android.xsilibrary;

import android.net.Uri;

/**
 * Who signs in to the XSI server and where: the server address (for example
 * "https://xsp.example.com") and actions path (for example "xsi-actions"). A token
 * type above 0 means the secret is a single sign-on token rather than a password. login marks
 * credentials being tried by a login, whose refusal is not a sign-out.
 */
public class LoginCredentials {
    private final String userName;
    private volatile String token;
    private final int tokenType;
    private final String serverAddress;
    private final String actionsPath;
    private final boolean login;

    public LoginCredentials(String userName, String token, int tokenType, String serverAddress,
            String actionsPath, boolean login) {
        this.userName = userName;
        this.token = token;
        this.tokenType = tokenType;
        this.serverAddress = trim(serverAddress);
        this.actionsPath = actionsPath == null ? null : trim(actionsPath.replaceAll(" ", ""));
        this.login = login;
    }

    public LoginCredentials(String userName, String password, String serverAddress, String actionsPath,
            boolean login) {
        this(userName, password, -1, serverAddress, actionsPath, login);
    }

    private static String trim(String s) {
        if (s == null) {
            return null;
        }
        s = s.trim();
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        while (s.startsWith("/")) {
            s = s.substring(1);
        }
        return s;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserId() {
        return userName;
    }

    public String getPassword() {
        return token;
    }

    public String getToken() {
        return token;
    }

    /**
     * The password the server takes after a change: requests from then on sign with it.
     */
    public void setPassword(String password) {
        token = password;
    }

    public int getTokenType() {
        return tokenType;
    }

    public boolean isLogin() {
        return login;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public String getXspUrl() {
        return serverAddress;
    }

    public String getXspHost() {
        return serverAddress == null ? null : Uri.parse(serverAddress).getHost();
    }

    public String getXsiActionsPath() {
        return actionsPath;
    }

    public String getXsiUrl() {
        return serverAddress + "/" + actionsPath;
    }
}
