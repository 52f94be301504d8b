/*
 * Parses a ring-splash push into user, sender, asserted identity, privacy flag and calling number.
 * Only the calling number is normalised: a missing number becomes a localised unknown-caller
 * string, and any other value is reduced to its user part by ContactUtils.getUserPart.
 */
package com.belrito.android.common.mobility;

import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.theme.ContactUtils;

import org.belrito.android.common.R;

import java.util.HashMap;

public class RingSplashNotification extends PushNotification {

    private String user;
    private String sender;
    private String assertedIdentity;
    private boolean privacy;
    private String callingNumber;

    public RingSplashNotification() {
        super(TYPE_RING_SPLASH);
    }

    public void parse(HashMap<String, String> params) {
        user = getParam(params, "user", "");
        sender = getParam(params, "sender", "");
        assertedIdentity = getParam(params, "passertedIdentity", "");
        // parseBoolean returns true only for "true" in any letter case; any other value, or a
        // missing key, gives false.
        privacy = Boolean.parseBoolean(getParam(params, "privacy", "false"));

        callingNumber = getParam(params, "callingNumber", "");
        if (TextUtils.isEmpty(callingNumber)) {
            // Reads a string through the CallController context, so the controller must exist when
            // parse runs.
            callingNumber = CallController.getInstance().getContext().getString(R.string.call_unknown);
        } else {
            callingNumber = ContactUtils.getUserPart(callingNumber);
        }
    }
}
