/*
 * Formats analytics events as small JSON objects and writes them to the debug log, with one method
 * per event kind, each with a fixed Category and its own log tag. Nothing is sent to a tracker. A
 * JSONException while building the object is logged under InternalAnalytics instead of being
 * thrown, so callers need not handle it.
 */
package org.belrito.iris.analytics;

import com.belrito.android.util.AppLog;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonEventLogger {
    public JsonEventLogger(Tracker sTracker, Tracker pTracker) {
        // The trackers are not used; events are only written to the log.
    }

    /**
     * The arguments move one key along: category is written as Action, action as Type, and type as
     * Result. With org.json, putting a null value removes the key, so a null errorCode leaves Code
     * out; logUmsRequest("a", "b", "ok", null) logs
     * {"Category":"UMS","Action":"a","Type":"b","Result":"ok"}.
     */
    public void logUmsRequest(String category, String action, String type, String errorCode) {
        JSONObject map = new JSONObject();
        try {
            map.put("Category", "UMS");
            map.put("Action", category);
            map.put("Type", action);
            map.put("Result", type);
            map.put("Code", errorCode);
            AppLog.logDebug("UMS Request", map.toString());
        } catch (JSONException e) {
            AppLog.logException("InternalAnalytics", e.getMessage(), e);
        }
    }

    /**
     * A send value of true is logged as Type silent, and false as audible.
     */
    public void logPushNotification(String category, boolean send) {
        JSONObject map = new JSONObject();
        try {
            map.put("Category", "PN");
            map.put("Action", category);
            map.put("Type", (send) ? "silent" : "audible");
            AppLog.logDebug("PUSH Notification", map.toString());
        } catch (JSONException e) {
            AppLog.logException("InternalAnalytics", e.getMessage(), e);
        }
    }

    /**
     * Count is stored as a JSON number, not as a string.
     */
    public void logConversationOpen(String category, int count) {
        JSONObject map = new JSONObject();
        try {
            map.put("Category", "Conversations");
            map.put("Action", "Open Conversation");
            map.put("Type", category);
            map.put("Count", count);
            AppLog.logDebug("Conversations", map.toString());
        } catch (JSONException e) {
            AppLog.logException("InternalAnalytics", e.getMessage(), e);
        }
    }

    /**
     * Same shape as logConversationOpen, with the Delete Conversation action.
     */
    public void trackDeleted(String category, int count) {
        JSONObject map = new JSONObject();
        try {
            map.put("Category", "Conversations");
            map.put("Action", "Delete Conversation");
            map.put("Type", category);
            map.put("Count", count);
            AppLog.logDebug("Conversations", map.toString());
        } catch (JSONException e) {
            AppLog.logException("InternalAnalytics", e.getMessage(), e);
        }
    }

    public void logMarkRead(String category, int messageCount) {
        JSONObject map = new JSONObject();
        try {
            map.put("Category", "Messaging");
            map.put("Action", "Mark Read");
            map.put("Type", category);
            map.put("Count", messageCount);
            AppLog.logDebug("Mark Read", map.toString());
        } catch (JSONException e) {
            AppLog.logException("InternalAnalytics", e.getMessage(), e);
        }
    }

    /**
     * Both arguments are written as given, category as Action and action as Type.
     */
    public void logTroubleshooting(String category, String action) {
        JSONObject map = new JSONObject();
        try {
            map.put("Category", "Troubleshooting");
            map.put("Action", category);
            map.put("Type", action);
            AppLog.logDebug("TroubleShooting", map.toString());
        } catch (JSONException e) {
            AppLog.logException("InternalAnalytics", e.getMessage(), e);
        }
    }

    public void logNotification(String category, String result) {
        JSONObject map = new JSONObject();
        try {
            map.put("Category", "Notification");
            map.put("Action", category);
            map.put("Type", result);
            AppLog.logDebug("Notifications", map.toString());
        } catch (JSONException e) {
            AppLog.logException("InternalAnalytics", e.getMessage(), e);
        }
    }

    /**
     * The action is fixed to Handle Scheme; category goes under Type and result under Result.
     */
    public void logSchemeHandled(String category, String result) {
        JSONObject map = new JSONObject();
        try {
            map.put("Category", "Application");
            map.put("Action", "Handle Scheme");
            map.put("Type", category);
            map.put("Result", result);
            AppLog.logDebug("WebLandingPage", map.toString());
        } catch (JSONException e) {
            AppLog.logException("InternalAnalytics", e.getMessage(), e);
        }
    }

}
