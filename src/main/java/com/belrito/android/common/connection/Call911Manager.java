package com.belrito.android.common.connection;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.prefs.PushSettings;
import com.belrito.android.util.AppLog;

/**
 * Emergency calling: at login the user confirms the emergency (E911) location on the page the
 * server names; an emergency number dialled over VoIP goes to the phone network when the phone can
 * call it, otherwise the user is warned first (the number waits for the warning's OK).
 */
public class Call911Manager {

    private static final String TAG = AppLog.getCoreTag(Call911Manager.class);
    private static final String ACTION_SHOW_ALERT_DIALOG = "com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG";
    private static final String EXTRA_DIALOG_TYPE = "com.belrito.android.common.activity.EXTRA_DIALOG_TYPE";

    private static String lastEmergencyNumber;

    private Activity activity;
    private Call911Listener listener;

    public Call911Manager(Activity activity, Call911Listener listener, String userName, String password) {
        this.activity = activity;
        this.listener = listener;
    }

    public static synchronized String getLastEmergencyNumber() {
        return lastEmergencyNumber;
    }

    public static synchronized void setLastEmergencyNumber(String number) {
        lastEmergencyNumber = number;
    }

    /**
     * Opens the server's location page if there is one; otherwise the login goes on at once.
     */
    public void updateEmergencyLocation() {
        String url = PushSettings.getEmergencyRedirectUrl();
        if (activity == null || listener == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            listener.continueLogin();
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            listener.continueLoginOnResume();
        } catch (ActivityNotFoundException e) {
            AppLog.logException(TAG, "no browser for the location page", e);
            listener.continueLogin();
        }
    }

    public void releaseEmergencyCall() {
        activity = null;
        listener = null;
    }

    /**
     * Shows the one-time emergency calling warning when the phone cannot call emergency numbers
     * itself.
     */
    public static void checkEmergencyCalling(Activity activity) {
        CallController controller = CallController.getInstance();
        if (controller != null && controller.isSipActive() && !controller.canCallEmergencyNumbers()
                && PushSettings.isOneTimeEmergencyLocationDialog()) {
            PushSettings.setOneTimeEmergencyLocationDialog(false);
            showDialog(activity, "EMERGENCY_DIALOG");
        }
    }

    /**
     * True when the number is an emergency number and was handled here (the caller dials nothing).
     */
    public static boolean handleEmergencyNumber(Activity activity, String number) {
        if (!PhoneNumberUtils.isEmergencyNumber(number)) {
            return false;
        }
        CallController controller = CallController.getInstance();
        controller.notifyEmergencyNumberDial(number);
        if (controller.canCallEmergencyNumbers()) {
            activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
        } else {
            setLastEmergencyNumber(number);
            showDialog(activity, "WIFI_DIALOG");
        }
        return true;
    }

    private static void showDialog(Context context, String type) {
        Intent intent = new Intent(ACTION_SHOW_ALERT_DIALOG);
        intent.setClassName(context, "com.belrito.android.common.activity.DialogActivity");
        intent.putExtra(EXTRA_DIALOG_TYPE, type);
        context.startActivity(intent);
    }
}
