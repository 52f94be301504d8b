package com.belrito.android.umslibrary.response;

import com.google.gson.Gson;

/**
 * Branding of a reseller: its version and the XSI server the users sign in to. toString gives
 * the JSON that is stored and compared.
 */
public class DynamicBrandingResponse {

    private String brandingVersion;
    private String xsiEndpointUrl;
    private String xsiActionsPath;
    private Boolean usernameAndPasswordPasteEditActionEnabled;

    public String getBrandingVersion() {
        return brandingVersion;
    }

    public String getXsiEndpointUrl() {
        return xsiEndpointUrl;
    }

    public String getXsiActionsPath() {
        return xsiActionsPath;
    }

    public Boolean getUsernameAndPasswordPasteEditActionEnabled() {
        return usernameAndPasswordPasteEditActionEnabled;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
