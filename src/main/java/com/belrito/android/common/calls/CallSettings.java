/*
 * A process-wide holder of call settings, created lazily by getInstance. The phone number and the
 * outgoing call option are read and written straight through to the persisted preference stores,
 * so they survive clear. The server version, identity flag, mobility data and Anywhere data live
 * only in this instance and are lost when clear drops it. Those in-memory fields are read and
 * written under the instance's lock.
 */
package com.belrito.android.common.calls;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.prefs.AppSettings;
import com.belrito.android.common.prefs.PushSettings;
import com.belrito.android.xsilibrary.core.BroadWorksVersion;
import com.belrito.android.xsilibrary.core.CallLocationList;
import com.belrito.android.xsilibrary.core.MobilityData;

/**
 * The user's call settings: own number, outgoing call option (3 = VoIP), VoIP over cellular, and
 * what the server told about its version and the user's mobility and Anywhere locations.
 */
public class CallSettings {

    /**
     * Null until the first getInstance and again after clear; the next getInstance then builds a
     * fresh instance.
     */
    private static CallSettings instance;

    private BroadWorksVersion broadWorksVersion;
    private MobilityData mobilityData;
    private CallLocationList anywhereData;
    private boolean identityEnabled;

    public static synchronized CallSettings getInstance() {
        if (instance == null) {
            instance = new CallSettings();
        }
        return instance;
    }

    /**
     * Forgets the signed-out user's settings held in memory.
     */
    public static synchronized void clear() {
        instance = null;
    }

    public String getOwnPhoneNumber() {
        return AppSettings.getOwnPhoneNumber();
    }

    public void setOwnPhoneNumber(String number) {
        AppSettings.setOwnPhoneNumber(number);
    }

    public int getOutgoingCallOption() {
        return PushSettings.getOutgoingCallOption();
    }

    public void setOutgoingCallOption(int option) {
        PushSettings.setOutgoingCallOption(option);
    }

    public void setVOIPOverCellularState(boolean enabled) {
        AppSettings.setVoipOverCellularEnabled(enabled);
        // The setting is stored even when there is no VoIP manager; the live engine is told only
        // when one exists.
        if (CallController.getInstance().getVoipManager() != null) {
            CallController.getInstance().setVOIPOverCellularState(enabled);
        }
    }

    public synchronized boolean hasBroadworksVersion() {
        return broadWorksVersion != null;
    }

    public synchronized void setBroadWorksVersion(BroadWorksVersion version) {
        broadWorksVersion = version;
    }

    /**
     * An unknown version counts as not above. For example, major version 21 passes
     * isBroadWorksVersionAbove20 but not this check.
     */
    public synchronized boolean isBroadWorksVersionAbove21() {
        return broadWorksVersion != null && broadWorksVersion.getMajorVersion() > 21;
    }

    public synchronized boolean isBroadWorksVersionAbove20() {
        return broadWorksVersion != null && broadWorksVersion.getMajorVersion() > 20;
    }

    public synchronized void setIdentityEnabled(boolean enabled) {
        identityEnabled = enabled;
    }

    public synchronized void setMobilityData(MobilityData data) {
        mobilityData = data;
    }

    public synchronized void setAnywhereData(CallLocationList data) {
        anywhereData = data;
    }
}
