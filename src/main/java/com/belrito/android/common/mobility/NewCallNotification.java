/*
 * Carries a new-call push: the sender and calling number are read with empty-string defaults, and
 * the whole parameter map is kept so the queue can pass it on to the SIP call manager.
 */
package com.belrito.android.common.mobility;

import java.util.HashMap;

public class NewCallNotification extends PushNotification {
    private String sender;
    private String callingNumber;
    private HashMap<String, String> params;

    public NewCallNotification() {
        super(TYPE_NEW_CALL);
    }

    public String getSender() {
        return sender;
    }

    public String getCallingNumber() {
        return callingNumber;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public void parse(HashMap<String, String> params) {
        sender = getParam(params, "sender", "");
        callingNumber = getParam(params, "callingNumber", "");

        // Stores a reference to the caller's map, not a copy, so getParams returns the same map
        // that was parsed.
        this.params = params;
    }

}
