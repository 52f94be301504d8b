/*
 * Accepts raw push parameter maps, ignores any whose registrationId differs from the stored push
 * registration id, wraps the known types in notification objects and appends them to a shared
 * list. processNextNotification handles the head of that list under the list's lock and calls
 * itself to drain the rest. Call-type items wait for a SIP connection: the queue registers itself
 * as a connection listener and starts a reconnect from push. The login callbacks then resume
 * draining on a new thread, or clear the list if the client is still disconnected after the
 * two-minute deadline set when a push was accepted.
 */
package com.belrito.android.common.mobility;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.util.AppLog;
import com.belrito.android.util.ToastHelper;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.connection.SipConnectionListener;
import com.belrito.android.common.connection.SipConnectionManager;
import com.belrito.android.common.prefs.PushSettings;

import org.belrito.android.common.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Listens for SIP connection events only while a reconnect started from a push is pending.
 */
public class PushNotificationQueue implements SipConnectionListener {
    private static final String LOG_TAG = AppLog.getCoreTag(PushNotificationQueue.class);

    /**
     * Shared by the enqueuing thread, background threads and connection callbacks; every access
     * except the size log is made under its own monitor. Items are appended at the end and read
     * from index 0, so they are handled first in, first out.
     */
    private final ArrayList<PushNotification> pendingNotifications = new ArrayList<PushNotification>();

    /**
     * Wall-clock time in milliseconds after which a failed reconnect gives up. It is -1 until a
     * push is accepted, so a callback arriving before that finds the deadline already passed.
     */
    private long reconnectDeadline = -1L;

    /**
     * Returns true only when the registration id matches and the type is one of NewCall, Dereg,
     * CallUpd, MWI or RngSplsh; any other type, such as NewText, is ignored and yields false.
     */
    public boolean enqueueNotification(HashMap<String, String> params) {
        AppLog.logDebug(LOG_TAG, "[TESTING] onNewPushNotification");

        boolean processed = false;
        String currentPushId = PushSettings.getPushRegistrationId();
        String pnRegId = params.get("registrationId");

        // If no id is stored, or the push carries a different id or none at all, nothing is queued
        // and the deadline is left unchanged.
        if (TextUtils.isEmpty(currentPushId) || !currentPushId.equals(pnRegId)) {
            return processed;
        }

        String type = params.get("type");
        if (PushNotification.TYPE_NEW_CALL.equals(type)) {
            NewCallNotification notification = new NewCallNotification();
            notification.parse(params);

            synchronized (pendingNotifications) {
                pendingNotifications.add(notification);
            }
            processed = true;
        } else if (PushNotification.TYPE_DEREGISTER.equals(type)) {
            // Deregistration from the push notifications at the server side.
            DeregisterNotification notification = new DeregisterNotification();
            notification.parse(params);

            synchronized (pendingNotifications) {
                pendingNotifications.add(notification);
            }
            processed = true;
        } else if (PushNotification.TYPE_CALL_UPDATE.equals(type)) {
            // A CallUpd push becomes a UccNotification, whose type is UCC, so the processing loop
            // routes it by TYPE_UCC and not by TYPE_CALL_UPDATE.
            UccNotification notification = new UccNotification();
            notification.setParams(params);

            synchronized (pendingNotifications) {
                pendingNotifications.add(notification);
            }
            processed = true;
        } else if (PushNotification.TYPE_MWI.equals(type)) {
            VoicemailNotification notification = new VoicemailNotification();
            notification.parse(params);

            synchronized (pendingNotifications) {
                pendingNotifications.add(notification);
            }
            processed = true;
        } else if (PushNotification.TYPE_RING_SPLASH.equals(type)) {
            RingSplashNotification notification = new RingSplashNotification();
            notification.parse(params);

            synchronized (pendingNotifications) {
                pendingNotifications.add(notification);
            }
            processed = true;
        }

        // Every accepted push moves the deadline forward. Example: a push accepted at 1,000,000 ms
        // sets it to 1,120,000 ms, because 2 * 60 * 1000 = 120,000.
        if (processed) {
            // Save the two minute deadline to reconnect within SIP.
            reconnectDeadline = System.currentTimeMillis() + 2 * 60 * 1000;

            // Before the controller finishes initialising, the item only stays queued until
            // processQueueInBackground or a login callback runs the loop. Once it has finished,
            // the loop runs synchronously on the caller's thread.
            if (CallController.getInstance().isInitCompleted()) {
                processNextNotification();
            }
        }

        return processed;
    }


    /**
     * Runs the loop on a new thread so the caller is not blocked by refreshStatus or by the
     * controller calls made while draining.
     */
    public void processQueueInBackground() {
        new Thread() {
            @Override
            public void run() {
                processNextNotification();
            }
        }.start();
    }

    /**
     * Each call handles only the head item; after removing it, the method calls itself. It stops
     * when the list is empty, when a call-type item must wait for a connection (the item stays at
     * the head), or when the list is cleared. The monitor is re-entrant, so the nested calls take
     * the lock again, and the recursion depth grows with the number of queued items.
     */
    private void processNextNotification() {
        AppLog.logDebug(LOG_TAG, "[TESTING] processNextNotification size: " + pendingNotifications.size());

        CallController callController = CallController.getInstance();
        SipConnectionManager connectionManager = callController.getSipConnectionManager();
        // Runs on every pass, including the recursive ones, before isConnected is read further
        // down.
        connectionManager.refreshStatus();

        synchronized (pendingNotifications) {
            if (pendingNotifications.isEmpty()) {
                return;
            }

            PushNotification notification = pendingNotifications.get(0);
            Context context = callController.getContext();

            AppLog.logDebug(LOG_TAG, "[TESTING] processNextNotification type: " + notification.getType());

            // A deregistration is always removed. For a reason other than the two below, the rest
            // of the queue stays in place and draining stops until the loop is run again.
            if (PushNotification.TYPE_DEREGISTER.equalsIgnoreCase(notification.getType())) {
                pendingNotifications.remove(notification);
                String reason = ((DeregisterNotification)notification).getReason();
                if ("DeviceTokenLimitExceeded".equals(reason)) {
                    // It is not possible to register for push notifications
                    // using this device, drop the pending notifications.
                    ToastHelper.show(context, context.getString(R.string.push_notification_deregister));

                    // Every remaining item is dropped, so no recursive call follows in this
                    // branch.
                    pendingNotifications.clear();

                    // Clear the cached push information without UC
                    // configuration, otherwise force a log out.
                    if (!callController.hasUCConfiguration()) {
                        callController.clearRestoreInfo();
                        PushSettings.setPushToken(null);
                        PushSettings.setPushRegistrationId(null);
                    } else {
                        callController.onPNForceLogout();
                    }
                } else if ("RegistrationFailed".equals(reason)) {
                    // Problem with the registration: clear the cached push
                    // information.
                    PushSettings.setPushToken(null);
                    PushSettings.setPushRegistrationId(null);

                    // Without UC configuration clear the restore info,
                    // otherwise refresh the token and re-try the registration.
                    if (!callController.hasUCConfiguration()) {
                        callController.clearRestoreInfo();
                    } else {
                        callController.refreshPushToken();
                    }
                    // Unlike the token-limit case, the remaining items are still processed after
                    // the cached push data has been cleared.
                    processNextNotification();
                }
            } else if (PushNotification.TYPE_MWI.equals(notification.getType())) {
                // MWI and ring-splash items need no SIP connection, so they are handled at once
                // whatever the connection state.
                pendingNotifications.remove(notification);
                callController.notifyVoiceMailMessageCountChanged(((VoicemailNotification)notification).getNewCount());
                processNextNotification();
            } else if (PushNotification.TYPE_RING_SPLASH.equals(notification.getType())) {
                pendingNotifications.remove(notification);
                callController.notifyRingSplash((RingSplashNotification) notification);
                processNextNotification();
            } else if (callController.isSipActive()) {
                if (connectionManager.isConnected()) {
                    AppLog.logVerbose(LOG_TAG, "[reconnectSip] handle notification");

                    pendingNotifications.remove(notification);

                    // A NewCall hands its full parameter map to the SIP call manager and then
                    // notifies the controller; a UCC item hands over its map only.
                    if (PushNotification.TYPE_NEW_CALL.equalsIgnoreCase(notification.getType())) {
                        callController.getSipCallManager().handlePushNotification(((NewCallNotification) notification).getParams());
                        callController.onNewCallPushNotification();
                    } else if (PushNotification.TYPE_UCC.equals(notification.getType())) {
                        callController.getSipCallManager().handlePushNotification(((UccNotification) notification).getParams());
                    }

                    processNextNotification();


                } else { // Not connected.
                    // If there is not cached configuration
                    // there cannot be connection.
                    if (callController.hasUCConfiguration()) {
                        // The listener is added before connectFromPush so that a completion
                        // reported during that call is not missed. The item stays at the head
                        // until one of the login callbacks resumes the loop.
                        AppLog.logVerbose(LOG_TAG, "[reconnectSip] initSIPFromPush ");

                        // Add an active listener to be notified for the
                        // completion of the reconnection.
                        connectionManager.addConnectionListener(this);
                        connectionManager.connectFromPush();
                    } else {
                        AppLog.logError(LOG_TAG, "[reconnectSip] initSIPFromPush - there is no cached config");
                        // All queued items are discarded, not only the head.
                        pendingNotifications.clear();
                    }
                }
            } else { // SIP is not enabled
                AppLog.logError(LOG_TAG, "[reconnectSip] initSIPFromPush - SIP is not enabled.");

                // Only the head item gets a missed-call notice, even if several calls were queued,
                // and then the whole queue is dropped.
                if (PushNotification.TYPE_NEW_CALL.equalsIgnoreCase(notification.getType())) {
                    String sender = ((NewCallNotification)notification).getSender();
                    callController.showMissedCallsNotification(((NewCallNotification) notification).getCallingNumber(), sender);
                }
                pendingNotifications.clear();
            }
        }
    }

    /**
     * A full login is handled exactly like a quick login.
     */
    @Override
    public void onSipLoginCompleted() {
        AppLog.logVerbose(LOG_TAG, "[reconnectSip] onSipLoginCompleted");
        onSipQuickLoginCompleted();
    }

    /**
     * The listener is removed first, so each connectFromPush gets one resumption. If the client is
     * still disconnected, the resumed loop calls connectFromPush and adds the listener again,
     * which repeats until a connection is made or the deadline passes.
     */
    @Override
    public void onSipQuickLoginCompleted() {
        AppLog.logVerbose(LOG_TAG, "[reconnectSip] onSipQuickLoginCompleted");

        SipConnectionManager connectionManager = CallController.getInstance().getSipConnectionManager();
        connectionManager.removeConnectionListener(this);

        // Example: with a deadline of 1,120,000, a disconnected callback at 1,100,000 retries,
        // while one at 1,130,000 clears the queue. A connected callback always resumes the loop.
        if (!connectionManager.isConnected() && System.currentTimeMillis() >= reconnectDeadline) {
            AppLog.logError(LOG_TAG, "[reconnectSip] initSIPFromPush - failed after two minutes - can't connect to server, do nothing");
            synchronized (pendingNotifications) {
                pendingNotifications.clear();
            }
        } else { // Connected or timeout is not expired.
            new Thread() {
                @Override
                public void run() {
                    processNextNotification();
                }
            }.start();
        }
    }

    /**
     * On logout the listener is removed and the controller's restore info is cleared; queued items
     * stay in place.
     */
    @Override
    public void onSipLogoutCompleted() {
        AppLog.logVerbose(LOG_TAG, "[reconnectSip] onSipLogoutCompleted");
        SipConnectionManager connectionManager = CallController.getInstance().getSipConnectionManager();
        connectionManager.removeConnectionListener(this);

        CallController.getInstance().clearRestoreInfo();
    }

    /**
     * Changes in call functionality are only logged; they neither resume nor clear the queue.
     */
    @Override
    public void onCallFunctionalityAvailable() {
        AppLog.logVerbose(LOG_TAG, "[reconnectSip] onCallFunctionalityAvailable");
    }

    @Override
    public void onCallFunctionalityUnavailable() {
        AppLog.logVerbose(LOG_TAG, "[reconnectSip] onCallFunctionalityUnavailable");
    }
}
