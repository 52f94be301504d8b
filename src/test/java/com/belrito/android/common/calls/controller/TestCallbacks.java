package com.belrito.android.common.calls.controller;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.mobility.RingSplashNotification;
import com.belrito.android.xsilibrary.conference.ConferenceData;
import com.belrito.android.xsilibrary.core.CallSettingsData;

/**
 * A host app that answers the calling module's questions plainly (phone, no chat, no rooms).
 */
class TestCallbacks implements ICallCallbacks {
    public boolean isFipsEnabled() { return false; }
    public boolean areLogsDisabled() { return true; }
    public boolean isOldLoginProcedure() { return false; }
    public boolean hasFunctionChat() { return false; }
    public boolean areAllHTTPCertificatesAllowed() { return false; }
    public boolean toShowNumberOnLogin() { return false; }
    public String getFormFactor() { return "phone"; }
    public void storeCallSettings(CallSettingsData settings) { }
    public void onCurrentCallDurationChanged(Call call, String duration) { }
    public void notifyRingSplash(RingSplashNotification notification) { }
    public void requestNumber(int source) { }
    public void onNewCallPushNotification() { }
    public String getApplicationName() { return "test"; }
    public void displayProfileImage(String origNumber, String number, ImageView imageView) { }
    public void displayImage(String origNumber, String number, ImageView imageView) { }
    public Bitmap getCallNotificationDisplayImage(Call call) { return null; }
    public void notifyInCall() { }
    public void notifyNoCall() { }
    public ConferenceData getConferenceData(String confId, String callId, String baseUrl) { return null; }
    public String getRoomCallName(Call call) { return null; }
    public int getMessageCount() { return 0; }
    public ConferenceData getMyRoomInfoData() { return new ConferenceData(); }
    public void onForceLogout() { }
    public void onPNForceLogout() { }
    public void refreshChatInfoForCall(Call call) { }
    public String getCallPushToken() { return null; }
    public String getBusinessPhoneNumber() { return null; }
    public void clearRestoreInfo() { }
    public void storeRestoreInfo(String linePort, CallSettingsData settings) { }
    public String getScaIncomingLinePort() { return null; }
    public String getScaOutgoingLinePort() { return null; }
    public String getOwnLinePort() { return null; }
    public String getShortNameOrder() { return ""; }
    public String getNameDisplayOrder() { return ""; }
    public void notifyEmergencyNumberDial(String number) { }
}
