package com.belrito.android.xsilibrary.core;

/**
 * The XSI directories a search can go to, with the root and entry tags of their answers.
 */
public enum DirectoryType {
    ENTERPRISE("Enterprise", "directoryDetails"),
    PERSONAL("Personal", "entry"),
    ENTERPRISE_COMMON("EnterpriseCommon", "commonPhoneEntry"),
    GROUP_COMMON("GroupCommon", "commonPhoneEntry");

    private final String responseTag;
    private final String entryTag;

    DirectoryType(String responseTag, String entryTag) {
        this.responseTag = responseTag;
        this.entryTag = entryTag;
    }

    public String getResponseTag() {
        return responseTag;
    }

    public String getEntryTag() {
        return entryTag;
    }
}
