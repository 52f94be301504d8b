package com.belrito.android.xsilibrary.core;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's feature access codes by their names (for example "Call Pull" to "*11").
 */
public class FeatureAccessCodes implements PullCallResponse {
    private final Map<String, String> codes = new HashMap<>();

    public Map<String, String> getCodes() {
        return codes;
    }

    @Override
    public PullCallDetails getDetails() {
        String code = codes.get("Call Pull");
        return code == null ? null : new PullCallDetails(code);
    }
}
