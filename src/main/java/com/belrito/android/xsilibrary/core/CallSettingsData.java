/*
 * Answers which features the user has by matching feature ids, through their server names, against
 * the service list callers fill.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The services assigned to the user, by their server names.
 */
public class CallSettingsData {
    /**
     * Filled through getServices; lookups match by exact, case-sensitive string equality.
     */
    private final List<String> services = new ArrayList<>();

    /**
     * Server name of each feature id the app asks about (CallSettingsManager's constants).
     */
    public static String serviceName(int id) {
        // Ids outside the listed cases, such as 209, map to null.
        switch (id) {
            case 200: return "Do Not Disturb";
            case 201: return "Call Forwarding Always";
            case 202: return "Call Forwarding No Answer";
            case 203: return "Call Forwarding Busy";
            case 204: return "Call Forwarding Not Reachable";
            case 205: return "Remote Office";
            case 206: return "Dual Persona";
            case 207: return "BroadWorks Anywhere";
            case 208: return "BroadWorks Mobility";
            case 217: return "Basic Call Logs";
            case 218: return "Enhanced Call Logs";
            default: return null;
        }
    }

    public List<String> getServices() {
        return services;
    }

    /**
     * Looks up the server name first: hasService(207) checks for "BroadWorks Anywhere". An unknown
     * id yields null, which matches only if a null was added to the list.
     */
    public boolean hasService(int id) {
        return services.contains(serviceName(id));
    }

    /**
     * Checks a fixed name that has no feature id in serviceName.
     */
    public boolean isVoiceMessagingEnabled() {
        return services.contains("Voice Messaging User");
    }

    public boolean isVoicemailEnabled() {
        return isVoiceMessagingEnabled();
    }
}
