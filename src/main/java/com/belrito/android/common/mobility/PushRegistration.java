/*
 * Registers and removes the device's push token on the server through XsiManager, keeping the
 * stored push token and registration id in PushSettings in step with the results. Each public
 * entry point starts a worker thread. A refresh deletes any stored registration before registering
 * again, while deregistration deletes the registration and then clears the XsiManager. Server
 * callbacks start another new thread before they touch the settings or the controller, and
 * registration success or failure is reported to CallController.
 */
package com.belrito.android.common.mobility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.belrito.android.util.AppLog;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.prefs.AppSettings;
import com.belrito.android.common.prefs.PushSettings;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;
import com.belrito.xsicore.XsiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * Class that handles sending the push notification registration and
 * deregistration events to the server.
 */
public class PushRegistration {
    private static final String LOG_TAG = AppLog.getCoreTag(PushRegistration.class);

    /**
     * refreshes the push registration token
     */
    public static void refreshPushRegistration() {
        new Thread() {
            @Override
            public void run() {
                refreshXsiToken();
            }
        }.start();
    }

    /**
     * deregister push asynchronously
     */
    public static void deregisterPushAsync() {
        new Thread() {
            @Override
            public void run() {
                sendDeregistration();
            }
        }.start();
    }

    /**
     * sends deregistration event to the server
     */
    private static void sendDeregistration() {
        // Exceptions thrown while setting up the request are logged and not rethrown.
        try {
            final XsiManager xsiManager = CallController.getInstance().getXsiManager();
            final String pnRegId = PushSettings.getPushRegistrationId();

            // Only null is tested here, while refreshXsiToken also treats an empty id as absent.
            // With no id, the token and the XsiManager are still cleared.
            if (pnRegId == null) {
                PushSettings.setPushToken(null);
                CallController.getInstance().clearXsiManager();
                return;
            }

            xsiManager.deletePushNotificationRegistration(pnRegId, null, new IResultCallback() {
                @Override
                public void onRequestFinished(final int code, final Variant result, int xsiErrorCode, Map<String, String> headers) {
                    new Thread() {
                        @Override
                        public void run() {
                            // The token is dropped whatever the result, but the registration id
                            // only on code 0. After a failed delete the id stays stored, so the
                            // next refreshXsiToken tries to delete it first.
                            PushSettings.setPushToken(null);

                            if (code == 0) {
                                PushSettings.setPushRegistrationId(null);
                            }

                            CallController.getInstance().clearXsiManager();
                            AppLog.logDebug(LOG_TAG, "Request: deletePushNotificationRegistration Code: " + code + "--->"
                                    + String.valueOf(result));
                        }
                    }.start();
                }
            });
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, "sendDeregistrationToServer failed.", e);
        }
    }

    /**
     * Executes the refresh of the push token
     */
    private static void refreshXsiToken() {
        // A stored id means a server registration may exist, so it is deleted before registering
        // again to avoid leaving a second registration.
        final String pnRegId = PushSettings.getPushRegistrationId();

        // Without a cached registration id register directly, otherwise
        // un-register first.
        if (TextUtils.isEmpty(pnRegId)) {
            registerCallPushToken();
        } else {
            try {
                // The token is checked before the delete, so a missing token fails the refresh
                // without touching the existing registration.
                if (TextUtils.isEmpty(CallController.getInstance().getCallPushToken())) {
                    CallController.getInstance().onPNRegisterFailed();
                    return;
                }

                CallController.getInstance().getXsiManager().deletePushNotificationRegistration(pnRegId, null, new IResultCallback() {
                    @Override
                    public void onRequestFinished(final int code, final Variant result, int xsiErrorCode, Map<String, String> headers) {
                        new Thread() {
                            @Override
                            public void run() {
                                // Clean the cached token and registration id
                                PushSettings.setPushToken(null);
                                // Unlike sendDeregistration, this clears the cache and goes on to
                                // register whatever code the delete returned.
                                PushSettings.setPushRegistrationId(null);

                                AppLog.logDebug(LOG_TAG, "Request: deletePushNotificationRegistration (as part of refreshXsiToken) Code: " + code + "--->"
                                        + String.valueOf(result));

                                // The un-register is called, continue with the
                                // registration.
                                registerCallPushToken();
                            }
                        }.start();
                    }
                });

            } catch (Exception e) {
                AppLog.logException(LOG_TAG, "sendDeregistrationToServer failed.", e);
                CallController.getInstance().onPNRegisterFailed();
            }
        }
    }

    /**
     * Registers the call push token with the server
     */
    private static void registerCallPushToken() {
        // An empty token and any exception raised while building or sending the request are
        // reported through onPNRegisterFailed here; a failure reported by the server arrives
        // later, in the callback.
        try {
            final String callPushToken = CallController.getInstance().getCallPushToken();
            if (TextUtils.isEmpty(callPushToken)) {
                CallController.getInstance().onPNRegisterFailed();
                return;
            }
            registerPushToken(callPushToken);
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, "Failed to complete token refresh", e);
            CallController.getInstance().onPNRegisterFailed();
        }
    }

    /**
     * Builds a single token carrying the event types this account should receive, adds the app and
     * device details, and sends a new registration request. The stored settings are updated only
     * when the callback reports success.
     */
    private static void registerPushToken(final String callPushToken) throws Exception {
        // Send new push notification registration request
        XsiManager.PushNotificationToken token = new XsiManager.PushNotificationToken();
        ArrayList<String> events = new ArrayList<String>();

        CallController callController = CallController.getInstance();

        // Example: with audio enabled, a UC-restricted account and VoIP mode off, no call events
        // are added; if voicemail is supported and enabled, the list is just MWI. An empty list is
        // still sent.
        if (callController.isAudioEnabled()) {
            // Call pushes for UC restricted accounts only in VoIP mode.
            if (!callController.getUCConfiguration().isUcRestricted() || AppSettings.isVoipModeActive()) {
                events.addAll(Arrays.asList(new String[] {
                        "NEW_CALL",
                        "CALL_UPD",
                        "RNG_SPLSH"
                }));
            }
        }

        // Voicemail pushes only when voicemail is supported and enabled.
        if (callController.getUCConfiguration().isVoicemailSupported() && callController.getCachedCallSettingsData() != null
                && callController.getCachedCallSettingsData().isVoicemailEnabled()) {
            // The cached call settings are null-checked first, so without them MWI is not
            // requested.
            events.add("MWI");
        }

        token.m_name = callPushToken;
        token.m_notificationEvents = events;

        final XsiManager.PushNotificationToken[] tokensArray = new XsiManager.PushNotificationToken[] {
                token
        };

        Context context = CallController.getInstance().getContext();
        // getPackageInfo can throw NameNotFoundException, which propagates to the catch in
        // registerCallPushToken.
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        final String appVersion = packageInfo.versionName;
        final String appName = packageInfo.packageName;
        final String deviceId = getDeviceId();
        final String platform = "Android";
        // The API level number as text, not the release name.
        final String osVersion = "" + Build.VERSION.SDK_INT;

        callController.getXsiManager().newPushNotificationRegistration(appName, appVersion, deviceId, platform, osVersion,
                tokensArray, new IResultCallback() {

                    @Override
                    public void onRequestFinished(final int code, final Variant result, int xsiErrorCode, Map<String, String> headers) {
                        new Thread() {
                            @Override
                            public void run() {
                                // On success the locally built device id, not a value from the
                                // server, is stored as the registration id; PushNotificationQueue
                                // compares the registrationId of each incoming push against it.
                                if (code == 0) {
                                    // Successfully registered.
                                    PushSettings.setPushToken(callPushToken);
                                    PushSettings.setPushRegistrationId(deviceId);

                                    CallController.getInstance().onPNRegisterSuccesfull();

                                    MobilityPushNotifier.notifyLocationChanges();
                                } else {
                                    CallController.getInstance().onPNRegisterFailed();
                                }

                                AppLog.logDebug(LOG_TAG, "Request: newPushNotificationRegistration Code: " + code + "--->" + String.valueOf(result));
                            }
                        }.start();
                    }
                });

    }

    /**
     * Concatenates the secure ANDROID_ID, the package name, the literal "-Android-" and the
     * current username, so the id differs for each account on the same device. A null part is
     * appended as the text "null".
     */
    private static String getDeviceId() {
        return Settings.Secure
                .getString(CallController.getInstance().getContext().getContentResolver(), Settings.Secure.ANDROID_ID)
                + CallController.getInstance().getContext().getPackageName()
                + "-Android-"
                + CallController.getInstance().getCurrentUsername();

    }
}
