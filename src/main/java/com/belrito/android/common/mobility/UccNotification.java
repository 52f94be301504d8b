/*
 * Wraps a parameter map as received under the UCC type; the queue creates one for each CallUpd
 * push and later passes the map to the SIP call manager.
 */
package com.belrito.android.common.mobility;

import java.util.HashMap;

public class UccNotification extends PushNotification {
    private HashMap<String, String> params;

    public UccNotification() {
        super(TYPE_UCC);
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

}
