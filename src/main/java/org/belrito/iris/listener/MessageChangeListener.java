package org.belrito.iris.listener;

import com.belrito.android.xsilibrary.core.VoicemailMessage;

/**
 * Told when a voicemail message changed, e.g. it was played and so marked read.
 */
public interface MessageChangeListener {

    void onMessageChanged(VoicemailMessage message);
}
