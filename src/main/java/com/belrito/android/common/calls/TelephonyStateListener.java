package com.belrito.android.common.calls;

/**
 * Mobile (native) call state changes: TelephonyManager.CALL_STATE_IDLE, _RINGING or _OFFHOOK.
 */
public interface TelephonyStateListener {

    void onCallStateChanged(int state, String incomingNumber);
}
