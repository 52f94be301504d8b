/*
 * Turns the system's phone-state broadcasts into TelephonyManager call-state values, keeps the
 * latest in a volatile field, and hands it with the incoming number to every registered listener.
 * The starting state is read from TelephonyManager when the handler is built; if that read throws,
 * the state stays idle. Listeners sit in a copy-on-write list, so they may be added or removed
 * while a broadcast is being delivered.
 */
package com.belrito.android.common.calls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.belrito.android.util.AppLog;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the mobile (native) calls from the phone state broadcasts and tells its listeners.
 */
public class PhoneCallStateHandler extends BroadcastReceiver {

    private static final String TAG = AppLog.getCoreTag(PhoneCallStateHandler.class);

    /**
     * addIfAbsent keeps a listener from being registered twice and told twice.
     */
    private final CopyOnWriteArrayList<TelephonyStateListener> listeners = new CopyOnWriteArrayList<>();
    private final TelephonyManager telephonyManager;
    private volatile int state = TelephonyManager.CALL_STATE_IDLE;

    public PhoneCallStateHandler(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            state = telephonyManager.getCallState();
        } catch (RuntimeException e) {
            AppLog.logException(TAG, "call state not readable", e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String extra = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(extra)) {
            state = TelephonyManager.CALL_STATE_RINGING;
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(extra)) {
            state = TelephonyManager.CALL_STATE_OFFHOOK;
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(extra)) {
            state = TelephonyManager.CALL_STATE_IDLE;
        } else {
            // An unknown or missing state extra changes nothing and notifies no one.
            return;
        }
        // Null when the broadcast carries no number; listeners receive it as is.
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        for (TelephonyStateListener listener : listeners) {
            listener.onCallStateChanged(state, number);
        }
    }

    public void addListener(TelephonyStateListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(TelephonyStateListener listener) {
        listeners.remove(listener);
    }

    public boolean isPhoneCallInProgress() {
        return state != TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * Only a phone with a mobile radio can place emergency calls itself.
     */
    public boolean canCallEmergencyNumbers() {
        // A missing telephony service counts the same as PHONE_TYPE_NONE and gives false.
        return telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
}
