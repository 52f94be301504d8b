/*
 * The host app's whole handle on the calling module: configuration and licences, the push and
 * login lifecycle, state queries for SIP, network, screen and native calls, listener registration,
 * the current and background calls, number-chooser callbacks and the audio route. Listener setters
 * come paired with removers, and the audio methods mirror IAudioController's, plus
 * isWaitingForAudioRouteChange.
 */
package com.belrito.android.common.calls.controller;

import android.app.Activity;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.TelephonyStateListener;
import com.belrito.android.common.calls.VideoViewsAspectRatioListener;
import com.belrito.android.common.connection.SipConnectionManager;
import com.belrito.android.common.feature.CallInfoLoader;
import com.belrito.android.common.notification.AppNotificationManager;
import com.belrito.android.screen.ScreenListener;
import com.belrito.android.theme.ColorProvider;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The calling module as the host app uses it (CallingModule.init returns it).
 */
public interface ICallController {

    /**
     * The full setup; updateConfiguration later changes only the config text and the four licence
     * flags.
     */
    void configure(String config, boolean isVideoLicensed, boolean isUvsVideoLicensed, boolean isAudioLicensed,
            boolean isUvsAudioLicensed, boolean useExternalDialpadImplementation, boolean ignoreRemoteOffice,
            boolean isFullScreenMode, CallInfoLoader infoLoader, XsiRequestManager xsiRequestManager, Class<?> activityClass);

    void updateConfiguration(String config, boolean isVideoLicensed, boolean isUvsVideoLicensed, boolean isAudioLicensed,
            boolean isUvsAudioLicensed);

    boolean hasUCConfiguration();

    void deinit();

    void refreshPushToken();

    void unregisterPushToken();

    void setLoggingInfo(boolean logging, boolean writable, String appVersionName);

    /**
     * Gets the push payload as a string map; the boolean result is the only outcome reported.
     */
    boolean onNewPushNotification(HashMap<String, String> pushDataMap);

    int getNewMissedCallsCount();

    int getVMCount();

    AppNotificationManager getAppNotificationManager();

    SipConnectionManager getSipConnectionManager();

    /**
     * May throw XsiException, while the cached variant declares no exception.
     */
    CallSettingsData getCallSettingsData() throws XsiException;

    CallSettingsData getCachedCallSettingsData();

    void recreateXsiManagers(XsiRequestManager xsiRequestManager);

    boolean isNativeCallInProgress();

    void addNativeCallListener(TelephonyStateListener listener);

    void setRejectOnNativeCallAnswered();

    boolean isTablet();

    boolean isSipActive();

    boolean isSipConnected();

    boolean isVideoEnabled();

    boolean isUvsVideoEnabled();

    boolean isAudioEnabled();

    boolean isUvsAudioEnabled();

    boolean hasNetworkConnectivity();

    void addScreenstateListener(ScreenListener listener);

    void removeScreenstateListener(ScreenListener listener);

    boolean isScreenOff();

    void notifyApplicationOnBackground();

    void setCallEventsListener(CallEventsListener listener);

    void removeCallEventsListener(CallEventsListener listener);

    void setCommunicationEventsListener(CommunicationEventsListener listener);

    void removeCommunicationEventsListener(CommunicationEventsListener listener);

    void setMediaListener(VideoViewsAspectRatioListener listener);

    void setColorProvider(ColorProvider colorProvider);

    boolean isCurrentCall(int callId);

    boolean isCurrentlyCalling();

    boolean isTestCall(String number);

    boolean hasBackgroundCalls();

    boolean hasBackgroundXsiCalls();

    Call getCurrentCall();

    Call getCall(int callId);

    ArrayList<Call> getAllCalls();

    /**
     * One DTMF digit per call, passed as a char.
     */
    void sendDTMF(char dtmf);

    void endCall();

    /**
     * The overload with an id targets one call; isCurrentCall and getCall take the same kind of
     * id.
     */
    void endCall(int callId);

    void executeMute();

    boolean isCallParkEnabled();

    boolean isCallPullEnabled();

    /**
     * Returns only the read-only ICallRequestMode view; the setters live on ChooserMode.
     */
    ICallRequestMode getChooserMode();

    /**
     * One general entry point and five specific ones for a number picked after
     * ICallCallbacks.requestNumber; only the first takes a display name.
     */
    void onNumberChosen(Activity activity, String chosenNumber, String displayName);

    void onNumberChosenConference(Activity activity, String chosenNumber);

    void onNumberChosenTransferDirect(Activity activity, String chosenNumber);

    void onNumberChosenTransferTalkFirst(Activity activity, String chosenNumber);

    void onNumberChosenNewVoiceCall(Activity activity, String chosenNumber);

    void onNumberChosenNewVideoCall(Activity activity, String chosenNumber);

    IAudioController getAudioController();

    boolean isBluetoothDeviceAvailable();

    /**
     * Present here but not in IAudioController, the type of the getAudioController result.
     */
    boolean isWaitingForAudioRouteChange();

    boolean isAudioThroughBluetooth();

    boolean getSpeakerOn();

    void audioThroughSpeaker();

    void audioThroughHandset();

    void audioThroughBluetooth();
}
