package com.belrito.android.common.bluetooth;

/**
 * Bluetooth headset events: connected, disconnected, call button pressed (short or long), and the
 * SCO audio state (AudioManager.SCO_AUDIO_STATE_*).
 */
public interface BluetoothHeadsetListener {

    void onBluetoothHeadsetConnected();

    void onBluetoothHeadsetDisconnected();

    void onBluetoothCallButtonPressed();

    void onBluetoothCallButtonLongPressed();

    void onAudioStateChanged(int state);
}
