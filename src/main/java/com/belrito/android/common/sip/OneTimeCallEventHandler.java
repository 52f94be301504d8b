package com.belrito.android.common.sip;

import com.belrito.android.util.AppLog;

/**
 * Events of the one-time (registration-less) VoIP client. Its calls are handled like the
 * registered client's; its connection state is not the SIP login, so it is only logged
 * (VoIPManager.isOneTimeVoipReady asks the client itself).
 */
class OneTimeCallEventHandler extends CallEventHandler {

    @Override
    public void onConnectionStateChanged(int state) {
        AppLog.logDebug(TAG, "one-time client state " + state);
    }
}
