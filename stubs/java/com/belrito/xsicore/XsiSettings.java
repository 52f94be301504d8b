package com.belrito.xsicore;

/**
 * Stand-in for the VoIP engine SDK's XSI account settings (user, password, server URL, actions
 * path and token type), handed to XsiManager and BSVoIPConfig.
 */
public class XsiSettings {

    final String userName;
    final String password;
    final String url;
    final String actionsPath;
    final int tokenType;

    public XsiSettings(String userName, String password, String url, String actionsPath, int tokenType) {
        this.userName = userName;
        this.password = password;
        this.url = url;
        this.actionsPath = actionsPath;
        this.tokenType = tokenType;
    }

    public boolean hasUser() {
        return userName != null && !userName.isEmpty();
    }
}
