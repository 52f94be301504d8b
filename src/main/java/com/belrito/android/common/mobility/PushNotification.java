/*
 * Base type for parsed push payloads. Each subclass passes one of the type tags below to the
 * constructor, and the queue dispatches on getType. getParam gives subclasses a lookup that falls
 * back to a default value.
 */
package com.belrito.android.common.mobility;

import android.text.TextUtils;

import java.util.HashMap;

public abstract class PushNotification {
    public static String TYPE_NEW_CALL = "NewCall";
    public static String TYPE_MWI = "MWI";
    public static String TYPE_RING_SPLASH = "RngSplsh";
    public static String TYPE_CALL_UPDATE = "CallUpd";
    public static String TYPE_DEREGISTER = "Dereg";

    public static String TYPE_NEW_TEXT = "NewText";
    public static String TYPE_MSG_READ = "MsgRead";
    public static String TYPE_VCARD = "vCard";
    public static String TYPE_CONTACT_STORE = "ContactStore";
    public static String TYPE_SELF_PRESENCE = "SelfPresence";
    public static String TYPE_MUC_INVITE = "MucInvite";
    public static String TYPE_GC_JOIN = "GcJoin";

    public static String TYPE_UCC = "UCC";

    private String type;

    public PushNotification(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns def when the key is absent or maps to null or an empty string, so a key sent as an
     * empty string behaves like a missing one; params itself must not be null.
     */
    public String getParam(HashMap<String, String> params, String key, String def) {
        String val = params.get(key);
        return TextUtils.isEmpty(val) ? def : val;
    }
}
