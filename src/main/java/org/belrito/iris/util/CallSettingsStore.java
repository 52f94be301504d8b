package org.belrito.iris.util;

import android.text.TextUtils;

import com.belrito.android.util.AppLog;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * Stores the primary user's call settings (encrypted, see PreferenceUtil) and the line port of a
 * call to restore after a restart, and the name order the calling module shows.
 */
public class CallSettingsStore {
    static final String KEY_CALL_SETTINGS = "CALL_SETTINGS_DATA";
    private static final String KEY_RESTORE_LINE_PORT = "RESTORE_LINE_PORT";

    public static void storeCallSettings(CallSettingsData settings) {
        PreferenceUtil.write(KEY_CALL_SETTINGS, settings != null ? new Gson().toJson(settings) : null);
    }

    /**
     * The settings stored last, or null when none are stored or they can't be read.
     */
    public static CallSettingsData loadPrimaryUser() {
        String json = PreferenceUtil.read(KEY_CALL_SETTINGS, null);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new Gson().fromJson(json, CallSettingsData.class);
        } catch (JsonSyntaxException e) {
            AppLog.logException("CallSettingsStore", e.getMessage(), e);
            return null;
        }
    }

    public static void storeRestoreInfo(String linePort, CallSettingsData settings) {
        PreferenceUtil.write(KEY_RESTORE_LINE_PORT, linePort);
        if (settings != null) {
            storeCallSettings(settings);
        }
    }

    public static void clearRestoreInfo() {
        PreferenceUtil.remove(KEY_RESTORE_LINE_PORT);
    }

    /**
     * The line port of the call to restore; the shared-line getters give the same port, since the
     * restored call may be on either line.
     */
    public static String getOwnLinePort() {
        return PreferenceUtil.read(KEY_RESTORE_LINE_PORT, null);
    }

    public static String getScaIncomingLinePort() {
        return getOwnLinePort();
    }

    public static String getScaOutgoingLinePort() {
        return getOwnLinePort();
    }

    /**
     * "first" or "last", after the user's "display first name first" setting.
     */
    public static String getNameDisplayOrder() {
        return Utils.displayFirstNameFirst ? "first" : "last";
    }

    /**
     * No short form is chosen in the app, so the calling module shows the full name.
     */
    public static String getShortNameOrder() {
        return "";
    }
}
