/*
 * Holds a server-side deregistration push by reading its user and reason fields, with empty-string
 * defaults; the queue acts only on the reason.
 */
package com.belrito.android.common.mobility;

import java.util.HashMap;

public class DeregisterNotification extends PushNotification {

    private String user;
    private String reason;

    public DeregisterNotification() {
        super(TYPE_DEREGISTER);
    }

    public String getReason() {
        return reason;
    }

    public void parse(HashMap<String, String> params) {
        user = getParam(params, "user", "");
        reason = getParam(params, "reason", "");
    }

}
