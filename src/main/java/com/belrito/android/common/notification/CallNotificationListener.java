package com.belrito.android.common.notification;

/**
 * Told when the voicemail and missed call notifications change (e.g. to update badges).
 */
public interface CallNotificationListener {

    void onVoiceMailArrived(int count);

    void onVoiceMailRead();

    void onMissedCallArrived();

    void onMissedCallRead();
}
