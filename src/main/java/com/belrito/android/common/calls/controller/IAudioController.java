package com.belrito.android.common.calls.controller;

/**
 * The call audio route: speaker, handset or Bluetooth headset.
 */
public interface IAudioController {

    /**
     * Told when the speaker is switched and when a wired headset is plugged in or out.
     */
    interface SpeakerphoneListener {
        void onSpeakerPhoneSwitched(boolean isEnabled);

        void onHeadSetStateChange(boolean isPlugged);
    }

    boolean getSpeakerOn();

    boolean isBluetoothDeviceAvailable();

    boolean isAudioThroughBluetooth();

    void audioThroughSpeaker();

    void audioThroughHandset();

    void audioThroughBluetooth();
}
