/*
 * Sends screen views and events to Google Analytics through up to two trackers, one set up from
 * the belrito_trackingid resource and one from providerTrackingId, and hands out a JsonEventLogger
 * for events that are only written to the app log. The single instance is created by the first
 * getInstance call, and its constructor reads resources only then, so tracker setup follows the
 * resource values at that moment. Every named track method ends in trackScreen or the
 * four-argument trackEvent. Both check isTrackingEnabled on each call and then send the same hit
 * to each tracker that exists, skipping null ones.
 */
package org.belrito.iris.analytics;

import android.content.Context;
import android.text.TextUtils;

import ca.bell.btcmobile.R;

import com.belrito.android.util.AppLog;
import com.belrito.android.common.calls.CallSettings;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

public class AnalyticsManager {
    /**
     * Created by the first getInstance call; this class never clears it.
     */
    private static AnalyticsManager instance = null;
    private Tracker belriToTracker = null; // BelriTo tracking
    private Tracker providerTracker = null; // Provider tracking
    /**
     * Set by the constructor and rebuilt by getLogger when null; it is given both trackers, either
     * of which may be null.
     */
    private static JsonEventLogger logger = null;

    private AnalyticsManager() {
        // Without a context, both trackers stay null, so track calls only write breadcrumb logs,
        // but the logger is still built.
        Context ctx = Utils.getContext();
        if (ctx != null) {
            // Get the GoogleAnalytics singleton for application
            GoogleAnalytics instance = GoogleAnalytics.getInstance(ctx);
            // The BelriTo tracker is skipped only when disableBelriToTracking is true; a missing
            // resource counts as false, so it is created by default.
            if (!Utils.getBooleanResource(ctx, R.bool.disableBelriToTracking, false)) {
                String trackingId = Utils.getStringResource(ctx, R.string.belrito_trackingid, "UA-00000000-0");
                // An empty id yields no tracker, and every send path then skips it.
                if (!TextUtils.isEmpty(trackingId)) {
                    this.belriToTracker = instance.newTracker(trackingId);
                    // Exception reporting and automatic activity tracking are off, so this tracker
                    // sends only the hits this class builds; the provider tracker is set up the
                    // same way.
                    this.belriToTracker.enableExceptionReporting(false);
                    this.belriToTracker.enableAutoActivityTracking(false);
                }
            }

            // The provider tracker exists only when providerTrackingId holds a non-empty value; a
            // missing resource gives null.
            String trackingid = Utils.getStringResource(ctx, R.string.providerTrackingId, null);
            if (!TextUtils.isEmpty(trackingid)) {
                providerTracker = instance.newTracker(trackingid);
                providerTracker.enableExceptionReporting(false);
                providerTracker.enableAutoActivityTracking(false);
            }
            // When users may not control analytics, any stored send_analytics choice is removed,
            // so isTrackingEnabled falls back to its default from the sendAnalytics resource.
            if (!Utils.getBooleanResource(ctx, R.bool.allowUserControl, true)) {
                PreferenceUtil.remove("send_analytics");
            }
        }
        logger = new JsonEventLogger(this.belriToTracker, this.providerTracker);
    }

    public static AnalyticsManager getInstance() {
        if (instance == null)
            instance = new AnalyticsManager();
        return instance;
    }

    public JsonEventLogger getLogger() {
        if (logger == null)
            logger = new JsonEventLogger(this.belriToTracker, this.providerTracker);
        return logger;
    }

    /**
     * Conversation events go to the event log with the other internal events.
     */
    public JsonEventLogger getConversationTracker() {
        return getLogger();
    }

    /**
     * A null screen returns before any logging. The screen name is set on the tracker before the
     * screen view is sent, so the hit carries that name.
     */
    public void trackScreen(String screen) {
        if (screen == null)
            return;
        AppLog.logDebug("BreadCrumbs", "\t\tScreen :: " + screen);
        if (!isTrackingEnabled()) {
            AppLog.logDebug("BreadCrumbs", "\t\tScreen :: tracking is disabled");
            return;
        }
        if (this.belriToTracker != null) {
            this.belriToTracker.setScreenName(screen);
            this.belriToTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        if (this.providerTracker != null) {
            this.providerTracker.setScreenName(screen);
            this.providerTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * Reads the stored send_analytics preference and passes as its default the sendAnalytics
     * resource, which is true when the resource is missing, or true when there is no context.
     */
    public boolean isTrackingEnabled() {
        Context ctx = Utils.getContext();
        return PreferenceUtil.getBoolean("send_analytics", (ctx != null) ? Utils.getBooleanResource(ctx,
                R.bool.sendAnalytics, true) : true);
    }

    /**
     * Integer.MIN_VALUE tells the four-argument overload that there is no value.
     */
    public void trackEvent(String category, String action) {
        trackEvent(category, action, null, Integer.MIN_VALUE);
    }

    public void trackEvent(String category, String action, String label) {
        trackEvent(category, action, label, Integer.MIN_VALUE);
    }

    /**
     * Builds one event map and sends it to each tracker that exists. A null label and
     * Integer.MIN_VALUE leave those fields out; for example, trackEvent("Contacts", "Add Contact",
     * "favorite") sends category, action and label but no value. The breadcrumb line is logged
     * even when tracking is off.
     */
    public void trackEvent(String category, String action, String label, int value) {
        AppLog.logVerbose("BreadCrumbs", "\t\tEvent ::category->" + category + "\t::action->" + action + "\t::label->" + label
                + "\t::value->" + value);
        if (!isTrackingEnabled()) {
            AppLog.logVerbose("BreadCrumbs", "\t\t Tracking is disabled");
            return;
        }
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.setCategory(category);
        builder.setAction(action);
        if (label != null)
            builder.setLabel(label);
        if (value != Integer.MIN_VALUE)
            builder.setValue(value);
        Map<String, String> cachedValues = builder.build();

        if (this.belriToTracker != null) {
            this.belriToTracker.send(cachedValues);
        }
        if (this.providerTracker != null) {
            this.providerTracker.send(cachedValues);
        }
    }

    /**
     * Both branches reach the four-argument trackEvent; a value of Integer.MIN_VALUE sends the
     * event without a value.
     */
    public void trackSendMessage(String label, int value) {
        if (value == Integer.MIN_VALUE) {
            trackEvent("Messaging", "Send Message", label);
        } else {
            trackEvent("Messaging", "Send Message", label, value);
        }
    }

    public void trackAddContact() {
        trackEvent("Contacts", "Add Contact", "favorite");
    }

    public void trackRemoveContact() {
        trackEvent("Contacts", "Remove Contact", "favorite");
    }

    /**
     * Maps the outgoing call option to a label: 0 gives callback, 1 gives callthrough, 3 gives
     * voip, and 2 or any other value gives phone.
     */
    private String getOutgoingCallType() {
        String callType = "phone";
        int type = CallSettings.getInstance().getOutgoingCallOption();
        if (type == 0) {
            callType = "callback";
        } else if (type == 1) {
            callType = "callthrough";
        } else if (type == 2) {
            callType = "phone";
        } else if (type == 3) {
            callType = "voip";
        }

        return callType;
    }

    /**
     * A null callType is replaced by the label for the current outgoing call option; the other
     * Call* trackers below do the same.
     */
    public void trackCallMyRoom(String callType) {
        trackEvent("Calling", "Call My Room", (callType == null) ? getOutgoingCallType() : callType);
    }

    public void trackCallPull(String callType) {
        trackEvent("Calling", "Call Pull", (callType == null) ? getOutgoingCallType() : callType);
    }

    public void trackCallContactRoom(String callType) {
        trackEvent("Calling", "Call Contact Room", (callType == null) ? getOutgoingCallType() : callType);
    }

    public void trackCallDialpad(String callType) {
        trackEvent("Calling", "Call Dialpad", (callType == null) ? getOutgoingCallType() : callType);
    }

    public void trackCallContactNumber(String callType) {
        trackEvent("Calling", "Call Contact Number", (callType == null) ? getOutgoingCallType() : callType);
    }

    /**
     * Groups reuse the Contacts add and remove actions and differ from favorites only by the group
     * label.
     */
    public void trackAddGroup() {
        trackEvent("Contacts", "Add Contact", "group");
    }

    public void trackRemoveGroup() {
        trackEvent("Contacts", "Remove Contact", "group");
    }

    public void trackAutomaticLogin() {
        trackEvent("Authentication", "Login", "automatic");
    }

    public void trackPromptedLogin() {
        trackEvent("Authentication", "Login", "prompted");
    }

    public void trackSsoLogin() {
        trackEvent("Authentication", "Login", "sso prompted");
    }

    public void trackSignOut() {
        trackEvent("Authentication", "Sign Out");
    }

    public void trackEditContact() {
        trackEvent("Contacts", "Edit Contact", "data");
    }

    public void trackEditProfile() {
        trackEvent("Authentication", "Edit My Profile", "avatar");
    }

    public void trackCallEvent(String action, String label) {
        trackEvent("Calling", action, label);
    }

    public void trackSettingsEvent(String action, String label) {
        trackEvent("Settings", action, label);
    }
}
