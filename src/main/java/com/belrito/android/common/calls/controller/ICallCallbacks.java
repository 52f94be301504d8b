/*
 * Everything the calling module needs from the host app, in one interface: feature and login
 * flags, form factor, names and images for a call, conference and room data, the push token, line
 * ports, restore info for call settings, and notifications about call state, the ring splash,
 * forced logout and emergency dialing. Some methods return values the host supplies, and the rest
 * hand work or events over to it.
 */
package com.belrito.android.common.calls.controller;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.mobility.RingSplashNotification;
import com.belrito.android.xsilibrary.conference.ConferenceData;
import com.belrito.android.xsilibrary.core.CallSettingsData;

/**
 * What the calling module asks of the host app (handed in through CallingModule.init).
 */
public interface ICallCallbacks {

    boolean isFipsEnabled();

    boolean areLogsDisabled();

    boolean isOldLoginProcedure();

    boolean hasFunctionChat();

    boolean areAllHTTPCertificatesAllowed();

    boolean toShowNumberOnLogin();

    /** "phone", "tablet" or anything else for the screen size to decide. */
    String getFormFactor();

    void storeCallSettings(CallSettingsData settings);

    /**
     * The duration arrives already as text, not as a number.
     */
    void onCurrentCallDurationChanged(Call call, String duration);

    void notifyRingSplash(RingSplashNotification notification);

    /** 1 new call, 2 transfer, 3 conference; the number comes back through onNumberChosen. */
    void requestNumber(int source);

    void onNewCallPushNotification();

    String getApplicationName();

    void displayProfileImage(String origNumber, String number, ImageView imageView);

    void displayImage(String origNumber, String number, ImageView imageView);

    Bitmap getCallNotificationDisplayImage(Call call);

    void notifyInCall();

    void notifyNoCall();

    ConferenceData getConferenceData(String confId, String callId, String baseUrl);

    String getRoomCallName(Call call);

    int getMessageCount();

    ConferenceData getMyRoomInfoData();

    void onForceLogout();

    void onPNForceLogout();

    void refreshChatInfoForCall(Call call);

    String getCallPushToken();

    String getBusinessPhoneNumber();

    void clearRestoreInfo();

    /**
     * Stores a line port together with the settings; clearRestoreInfo is the counterpart that
     * drops them.
     */
    void storeRestoreInfo(String linePort, CallSettingsData settings);

    String getScaIncomingLinePort();

    String getScaOutgoingLinePort();

    String getOwnLinePort();

    String getShortNameOrder();

    String getNameDisplayOrder();

    void notifyEmergencyNumberDial(String number);
}
