package org.belrito.iris.datamodel;

/**
 * The body of a hub token request: the user's XSI server, user name and XSI token, the hub token
 * held from before if any, and the app's look for the hub's pages.
 */
public class HubTokenRequest {

    private String xsiUrl;
    private String userName;
    private String xsiToken;
    private String hubToken;
    private ThemeStyle themeStyle;

    public void setXsiUrl(String xsiUrl) {
        this.xsiUrl = xsiUrl;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setXsiToken(String xsiToken) {
        this.xsiToken = xsiToken;
    }

    public void setHubToken(String hubToken) {
        this.hubToken = hubToken;
    }

    public void setThemeStyle(ThemeStyle themeStyle) {
        this.themeStyle = themeStyle;
    }
}
