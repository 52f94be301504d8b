/*
 * Declares what the app needs from a call screen: reading call state and display text, and
 * performing call actions such as answering, ending and launching. It also receives the dialed
 * number, call id, security level and AuthCredentials.
 */
package com.belrito.android.common.feature;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.widget.ImageView;

public interface CallScreen {
    boolean isCallActive();
    void endCall();
    void answerCall();
    boolean isConnected();
    boolean isVideoEnabled();
    boolean isAudioEnabled();
    void setVideoEnabled(boolean state);
    String getRemoteName();
    String getCallerNumber();
    boolean isIncoming();
    boolean isOnHold();
    boolean isMuted();
    String getStatusMessage();
    int getCallCount();
    void showKeypad();
    String getTimestamp();
    String getServiceName();
    void launchCall(LoginDetails calldetails, Activity activity);

    void setDialedNumber(String num);
    String getDisplayName();
    String getSubtitle();
    String getTitle();
    String getCallId();
    String getOwnerId();
    void setCallId(String state);
    String getSubject();
    SpannableStringBuilder getStyledText();

    void setSecurityLevel(String state);

    void setNumber(String num);

    void finishCall(Activity activity);

    Context getContext();

    String getLabel();

    /**
     * Takes the credentials that AuthCredentials parsed from a query string.
     */
    void setCredentials(AuthCredentials credentials);

    String getAccessToken();

    void loadAvatar(Context context, ImageView avatar, int defaultAvatar);

    void clearState();

    void promptPermission(Activity mActivity);
}
