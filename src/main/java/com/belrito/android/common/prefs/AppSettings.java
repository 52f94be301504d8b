/*
 * Reads and writes app-wide flags and values in the default SharedPreferences, with each setter
 * and getter pair sharing one string key. All methods are static and use one Context taken from
 * the CallController singleton when the class is first loaded, so the controller must already hold
 * a context by then. Setters use apply(), which updates the in-memory values at once and writes to
 * disk in the background. Getters return fixed defaults when a key was never written.
 */
package com.belrito.android.common.prefs;

import android.content.Context;
import android.preference.PreferenceManager;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.util.AppLog;

public class AppSettings {

    protected final static String logTag = AppLog.getCoreTag(AppSettings.class);
    /**
     * Captured once at class initialisation, so later changes to the controller's context are not
     * seen here.
     */
    protected final static Context context = CallController.getInstance()
            .getContext();

    public static void setCallQualityInfoEnabled(boolean enable) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("is_call_quality_info_enabled", enable).apply();
    }

    public static boolean isCallQualityInfoEnabled() {
        // Defaults to off, as do the logging and log-writing flags below.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "is_call_quality_info_enabled", false);
    }

    public static void setLoggingEnabled(boolean enable) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("is_logging_enabled", enable).apply();
    }

    public static boolean isLoggingEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "is_logging_enabled", false);
    }

    public static void setLogWritingEnabled(boolean enable) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("is_log_writing_enabled", enable).apply();
    }

    public static boolean isLogWritingEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "is_log_writing_enabled", false);
    }

    /**
     * The packet, crash-reporting and console logging flags are only written in this class; no
     * getter for these keys is defined here.
     */
    public static void setPacketLoggingEnabled(boolean enable) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("is_packet_logging_enabled", enable).apply();
    }

    public static void setCrashReportingEnabled(boolean enable) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("is_crash_reporting_enabled", enable).apply();
    }

    public static void setConsoleLoggingEnabled(boolean enable) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("is_console_logging_enabled", enable).apply();
    }

    /**
     * Whether calls may be placed without the network check; off unless set.
     */
    public static boolean isCallingAlwaysAllowed() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "is_calling_always_allowed", false);
    }

    public static void setPersonaManagement(int personaManagement) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("persona_management", personaManagement).apply();
    }

    public static int getPersonaManagement() {
        // Returns 3 when no value was ever stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
                "persona_management", 3);
    }

    public static void setVoipModeActive(boolean activated) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("key_voip_mode_active", activated).apply();
    }

    /**
     * Lets callers choose their own fallback; isVoipModeActive passes true, so VoIP mode counts as
     * on until it is set otherwise.
     */
    public static boolean readVoipModeActive(boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "key_voip_mode_active", defaultValue);
    }

    public static boolean isVoipModeActive() {
        return readVoipModeActive(true);
    }

    public static void setVoipOverCellularEnabled(boolean enabled) {
        // The key string must stay exactly as written, since values already stored are read back
        // under it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(
                "key_voip_over_celluar_enabled", enabled).apply();
    }

    public static boolean isVoipOverCellularEnabled() {
        // Defaults to enabled when never set.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "key_voip_over_celluar_enabled", true);
    }

    public static void setOwnPhoneNumber(String phoneNumber){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(
                "own_phone_number", phoneNumber).apply();
    }

    public static String getOwnPhoneNumber(){
        // Returns an empty string when no number was stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                "own_phone_number", "");
    }


}
