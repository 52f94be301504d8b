package com.belrito.android.common.calls;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.common.permissions.PermissionChecker;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.util.ToastHelper;
import com.belrito.android.xsilibrary.conference.ConferenceData;

import java.util.ArrayList;

import org.belrito.app.core.R;

/**
 * Places the calls the user asks for: over VoIP (the SIP engine) or as a mobile call, following
 * the configuration; emergency numbers go through Call911Manager first.
 * A dial string may carry DTMF groups after ';' (e.g. "5550100;1234#"), sent once the call is
 * answered; "key=value" parts stay on the address.
 */
public class CallHelper {

    private final Activity activity;

    public CallHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Feature access codes start with '*' or '#'.
     */
    public static boolean isFACNumber(String number) {
        return !TextUtils.isEmpty(number) && (number.charAt(0) == '*' || number.charAt(0) == '#');
    }

    public void makeVoiceCall(String number) {
        makeVoiceCall(number, null);
    }

    /**
     * A voice call by the user's outgoing call option (CallSettings): call through, call back and
     * this phone as makeUrlSchemeCall places them; VoIP, or no option, follows the configuration.
     */
    public void makeVoiceCall(String number, ConferenceData params) {
        CallController controller = CallController.getInstance();
        int option = CallSettings.getInstance().getOutgoingCallOption();
        if (option >= 0 && option <= 2) {
            makeUrlSchemeCall(number, option);
        } else if (controller.getUCConfiguration().isMobileCallOnly()) {
            makeMobileCall(number);
        } else if (controller.isSipActive()) {
            makeVoIPCall(number, params);
        } else if (controller.getUCConfiguration().isMobileCallFallbackEnabled()) {
            makeMobileCall(number);
        } else {
            makeVoiceCallAsk(number);
        }
    }

    public void makeVideoCall(String number) {
        makeVideoCall(number, null);
    }

    public void makeVideoCall(String number, ConferenceData params) {
        if (CallController.getInstance().isVideoEnabled()) {
            if (Call911Manager.handleEmergencyNumber(activity, number)) {
                return;
            }
            dial(number, true);
        } else {
            makeVoiceCall(number, params);
        }
    }

    /**
     * A call by the given outgoing call option: 3 over VoIP; 1 call back, which the XSI server
     * places from the user's line, ringing the user's phone first; 0 call through and 2 this
     * phone as a mobile call (a call through is carried on by the server, where this phone's
     * number is one of the user's locations); anything else follows the configuration.
     */
    public void makeUrlSchemeCall(String number, int callOption) {
        if (Call911Manager.handleEmergencyNumber(activity, number)) {
            return;
        }
        if (callOption == 3) {
            makeVoIPCall(number);
        } else if (callOption == 1) {
            if (CallController.getInstance().getXsiCallManager() != null) {
                CallController.getInstance().getXsiCallManager().startNewCall(activity, number);
            }
        } else if (callOption == 0 || callOption == 2) {
            makeMobileCall(number);
        } else {
            makeVoiceCall(number);
        }
    }

    public void makeVoIPCall(String number) {
        makeVoIPCall(number, null);
    }

    public void makeVoIPCall(String number, ConferenceData params) {
        if (Call911Manager.handleEmergencyNumber(activity, number)) {
            return;
        }
        makeVoIPCallBypassEmergencyCheck(number);
    }

    public void makeVoIPCallBypassEmergencyCheck(String number) {
        dial(number, false);
    }

    private void dial(final String dialString, final boolean video) {
        final SipCallManager calls = CallController.getInstance().getSipCallManager();
        if (calls == null) {
            return;
        }
        if (!PermissionChecker.hasMicrophonePermission()) {
            ToastHelper.show(activity, String.format(activity.getString(R.string.permission_error),
                    activity.getString(R.string.permission_group_audio)));
            return;
        }
        final ArrayList<String> dtmfs = new ArrayList<>();
        StringBuilder address = new StringBuilder();
        String[] parts = dialString.split(";");
        address.append(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].contains("=")) {
                address.append(';').append(parts[i]);
            } else if (!parts[i].isEmpty()) {
                dtmfs.add(parts[i]);
            }
        }
        final String number = address.toString();
        new Thread("DialThread") {
            @Override
            public void run() {
                calls.dialCall(video, number, false, dtmfs, false, number);
            }
        }.start();
    }

    public void makeMobileCall(String number) {
        Intent intent = new Intent(PermissionChecker.hasPhonePermission() ? Intent.ACTION_CALL : Intent.ACTION_DIAL,
                Uri.fromParts("tel", number, null));
        activity.startActivity(intent);
    }

    /**
     * Without VoIP and without a mobile fallback, the phone's dialer lets the user decide.
     */
    public void makeVoiceCallAsk(String number) {
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
    }

    /**
     * Parks the current call: it is transferred to the park feature access code.
     */
    public void handleCallPark() {
        CallController controller = CallController.getInstance();
        String parkCode = controller.getFacCallPark();
        if (!TextUtils.isEmpty(parkCode) && controller.getCurrentCall() != null) {
            controller.startDirectTransfer(activity, parkCode);
        }
    }
}
