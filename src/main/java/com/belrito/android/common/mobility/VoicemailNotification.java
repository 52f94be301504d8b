/*
 * Parses a message-waiting push into four voicemail counts and a user. Only the new-message count
 * is exposed, and the queue forwards it to the controller.
 */
package com.belrito.android.common.mobility;

import java.util.HashMap;

public class VoicemailNotification extends PushNotification {

    private String user;
    private int newCount;
    private int oldCount;
    private int newUrgentCount;
    private int oldUrgentCount;

    public VoicemailNotification() {
        super(TYPE_MWI);
    }

    public int getNewCount() {
        return newCount;
    }

    public void parse(HashMap<String, String> params) {
        user = getParam(params, "user", "");
        // A missing or empty value reads as 0; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException, which leaves parse and enqueueNotification.
        newCount = Integer.parseInt(getParam(params, "newVM", "0"));
        oldCount = Integer.parseInt(getParam(params, "oldVM", "0"));
        newUrgentCount = Integer.parseInt(getParam(params, "newUrgentVM", "0"));
        oldUrgentCount = Integer.parseInt(getParam(params, "oldUrgentVM", "0"));
    }
}
