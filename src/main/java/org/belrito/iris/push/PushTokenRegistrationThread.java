package org.belrito.iris.push;

import android.text.TextUtils;

import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Keeps the push token the messaging service hands out and registers the device with it on the
 * messaging server, off the thread that received the token.
 */
public class PushTokenRegistrationThread extends Thread {

    private final String token;

    public PushTokenRegistrationThread(String token) {
        super("PushTokenRegistration");
        this.token = token;
    }

    /**
     * The token is stored first, so a later registration (registerPushToken) and the fast sign-in
     * find it. Registration needs the messaging service, which exists only once the user is
     * signed in, and a server version this client works with: the version check applies the
     * server's features and then registers the device.
     */
    @Override
    public void run() {
        if (TextUtils.isEmpty(token)) {
            return;
        }
        PreferenceUtil.putString("KEY_GCM_TOKEN", token);
        HttpManager.getInstance().checkUmsVersion(token, null);
    }
}
