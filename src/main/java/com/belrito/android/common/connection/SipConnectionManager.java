/*
 * Keeps one SIP login at a time. login builds the SIP settings on a background thread, then sets
 * up or updates the VoIPManager engine and asks it to connect. The result arrives later through
 * onRegistrationStateChanged. The connected and quickLogin flags are shared between that thread,
 * refreshConnection and the registration callbacks. notifyLogin turns each result into a quick or
 * full login report for every listener. Network and push state are answered separately and do not
 * affect the login.
 */
package com.belrito.android.common.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.prefs.UcConfigParser;
import com.belrito.android.common.prefs.UcConfiguration;
import com.belrito.android.common.sip.VoIPManager;
import com.belrito.android.util.AppLog;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Logs the SIP account of the configuration in and out through VoIPManager, follows the
 * registration state the engine reports and tells the connection listeners; also knows the
 * network and push registration state.
 */
public class SipConnectionManager {

    private static final String TAG = AppLog.getCoreTag(SipConnectionManager.class);

    private final Context context;
    private final CopyOnWriteArrayList<SipConnectionListener> listeners = new CopyOnWriteArrayList<>();
    private SipConnectionListener sipConnectionListener;
    /**
     * Kept from initialize so refreshConnection can log in again with the same configuration. It
     * is null until initialize runs; login then falls back to the controller's configuration.
     */
    private String configXml;
    private volatile boolean connected;
    /**
     * Set by refreshConnection before a reconnect and cleared before a full connect, so the next
     * result tells listeners which kind of login ended.
     */
    private volatile boolean quickLogin;
    private volatile boolean pushConnected;

    /**
     * With a configuration, the login starts once the module is configured (posted to the main
     * thread, where configure runs), so it finds this manager and the call managers in place.
     */
    public SipConnectionManager(Context context, final String configXml) {
        this.context = context;
        // With a null or empty configuration nothing is posted, and no login starts until
        // initialize or refreshConnection is called.
        if (!TextUtils.isEmpty(configXml)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    initialize(configXml);
                }
            });
        }
    }

    private static VoIPManager voip() {
        return CallController.getInstance().getVoipManager();
    }

    /**
     * Logs in with the SIP account of this configuration (again, if it changed).
     */
    public void initialize(String configXml) {
        this.configXml = configXml;
        login(configXml);
    }

    /**
     * Logs in off the caller's thread; the result comes through the listeners.
     */
    public void login(final String settingsXml) {
        new Thread("SipLoginThread") {
            @Override
            public void run() {
                UcConfiguration.SipSettings sip = null;
                try {
                    // An empty settingsXml means the controller's stored configuration is used. A
                    // parse IOException leaves sip null and ends as a failed login.
                    sip = TextUtils.isEmpty(settingsXml) ? CallController.getInstance().getUCConfiguration().getSipSettings()
                            : UcConfigParser.parse(settingsXml).getSipSettings();
                } catch (IOException e) {
                    AppLog.logException(TAG, "no SIP settings", e);
                }
                if (sip == null) {
                    notifyLogin(false);
                    return;
                }
                VoIPManager voipManager = voip();
                if (voipManager == null) {
                    notifyLogin(false);
                    return;
                }
                // An engine already set up only takes the new account details; only a first init
                // can end the login here.
                if (voipManager.isInitialized()) {
                    voipManager.updateConfig(sip.getUserName(), sip.getPassword(), sip.getDomain());
                } else if (!voipManager.init(sip.getUserName(), sip.getPassword(), sip.getDomain())) {
                    notifyLogin(false);
                    return;
                }
                // Cleared before connecting so the registration result that follows is reported as
                // a full login, not a reconnect.
                quickLogin = false;
                // A successful connectSip notifies nothing here: the outcome comes later as
                // registration state 2 or 3.
                if (!CallController.getInstance().isSipActive() || !voipManager.connectSip()) {
                    notifyLogin(false);
                }
            }
        }.start();
    }

    public void logout() {
        VoIPManager voipManager = voip();
        if (voipManager != null) {
            // Disconnecting leaves connected as it is; it drops once the engine reports signed out
            // (0), which also tells listeners of the logout.
            voipManager.disconnectSip();
            voipManager.unload();
        } else {
            connected = false;
        }
    }

    /**
     * After a network change: the engine re-checks its connection and registers again if needed.
     */
    public void refreshConnection() {
        VoIPManager voipManager = voip();
        if (voipManager == null || !voipManager.isInitialized()) {
            // Example: with no engine yet and configXml null, this logs in from the controller's
            // configuration as a full login.
            login(configXml);
        } else {
            voipManager.forceUpdateNetworkState();
            // Set before reconnectSip so its result, e.g. state 2, gives each listener
            // onSipQuickLoginCompleted then onCallFunctionalityAvailable.
            quickLogin = true;
            voipManager.reconnectSip();
        }
    }

    /**
     * A call push arrived while not connected.
     */
    public void connectFromPush() {
        refreshConnection();
    }

    public void refreshStatus() {
        VoIPManager voipManager = voip();
        connected = voipManager != null && voipManager.isSipConnected();
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * The registered client's state (IVoIPClient states: 2 registered, 3 failed, 0 signed out).
     */
    public void onRegistrationStateChanged(int state) {
        boolean wasConnected = connected;
        // Signing out (4) comes before signed out (0), so the connection counts until then.
        if (state != 4) {
            connected = state == 2;
        }
        // After a failure (3) has cleared connected, a later signed out (0) sends no logout.
        if (state == 2 || state == 3) {
            notifyLogin(state == 2);
        } else if (state == 0 && wasConnected) {
            for (SipConnectionListener listener : allListeners()) {
                listener.onSipLogoutCompleted();
                listener.onCallFunctionalityUnavailable();
            }
        }
    }

    private void notifyLogin(boolean success) {
        // Read and reset together so each result consumes the flag once; a second result without a
        // new refresh counts as a full login.
        boolean quick = quickLogin;
        quickLogin = false;
        for (SipConnectionListener listener : allListeners()) {
            if (quick) {
                listener.onSipQuickLoginCompleted();
            } else {
                listener.onSipLoginCompleted();
            }
            if (success) {
                listener.onCallFunctionalityAvailable();
            } else {
                listener.onCallFunctionalityUnavailable();
            }
        }
    }

    private CopyOnWriteArrayList<SipConnectionListener> allListeners() {
        // Works on a copy so the separately set listener is added once even when also registered,
        // and callbacks that add or remove listeners leave this round unchanged.
        CopyOnWriteArrayList<SipConnectionListener> all = new CopyOnWriteArrayList<>(listeners);
        if (sipConnectionListener != null) {
            all.addIfAbsent(sipConnectionListener);
        }
        return all;
    }

    public void setSipConnectionListener(SipConnectionListener listener) {
        sipConnectionListener = listener;
    }

    public void addConnectionListener(SipConnectionListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeConnectionListener(SipConnectionListener listener) {
        listeners.remove(listener);
    }

    public void onPushRegistrationSucceeded() {
        pushConnected = true;
    }

    public void onPushRegistrationFailed() {
        pushConnected = false;
    }

    public boolean isPushConnected() {
        return pushConnected;
    }

    public boolean hasNetworkConnectivity() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public boolean isOnMobileNetwork() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * A missing ConnectivityManager gives null here, which makes both network checks false.
     */
    private NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
