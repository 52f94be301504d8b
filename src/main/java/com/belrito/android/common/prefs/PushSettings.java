/*
 * Stores push registration data, the outgoing call option and emergency-related settings in the
 * default SharedPreferences, through a Context fetched once from the CallController singleton when
 * the class loads. Each value's setter and getter share one string key, and the setters save with
 * apply().
 */
package com.belrito.android.common.prefs;

import android.content.Context;
import android.preference.PreferenceManager;

import com.belrito.android.common.calls.controller.CallController;

public class PushSettings {

    protected final static Context context = CallController.getInstance()
            .getContext();

    public static void setOutgoingCallOption(int option) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("outgoing_call_option", option).apply();
    }

    public static int getOutgoingCallOption() {
        // Returns -1 when no option was stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
                "outgoing_call_option", -1);
    }

    public static void setPushToken(String token) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("push_token", token).apply();
    }

    public static String getPushToken() {
        // Returns null when no token has been stored; the registration id getter below does the
        // same.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                "push_token", null);
    }

    public static void setPushRegistrationId(String id) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("push_registration_id", id).apply();
    }

    public static String getPushRegistrationId() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                "push_registration_id", null);
    }

    public static void setOneTimeEmergencyLocationDialog(boolean showDialog) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("one_time_emergency_location_dialog", showDialog).apply();
    }

    public static boolean isOneTimeEmergencyLocationDialog() {
        // Defaults to true, so the dialog counts as pending until it is set to false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "one_time_emergency_location_dialog", true);
    }

    public static void setEmergencyRedirectUrl(String url) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("emergency_redirect_url", url).apply();
    }

    public static String getEmergencyRedirectUrl() {
        // Returns an empty string rather than null when unset.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                "emergency_redirect_url", "");
    }

}
