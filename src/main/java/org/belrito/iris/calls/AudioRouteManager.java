/*
 * Switches call audio between the earpiece, the speakerphone and a Bluetooth headset, and drives a
 * proximity wake lock while audio plays. The constructor sets up Bluetooth first. When the device
 * has a Bluetooth adapter, it registers a headset broadcast receiver and a media-button receiver;
 * resetBluetooth undoes this, and Bluetooth calls do nothing until initBluetooth runs again.
 * Speaker and handset routing run on a background thread that first pulls audio back from
 * Bluetooth, then sets the speakerphone and notifies the listener. Sensor changes and a one-second
 * delayed recheck both call updateProximityWakeLock, which holds the lock only while playback runs
 * with the sensor near and no speaker, wired headset or Bluetooth in use.
 */
package org.belrito.iris.calls;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import ca.bell.btcmobile.R;

import com.belrito.android.util.AppLog;
import com.belrito.android.common.bluetooth.BluetoothHeadsetListener;
import com.belrito.android.common.bluetooth.BluetoothHeadsetManager;
import com.belrito.android.common.bluetooth.HeadsetReceiver;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.power.ProximityWakeLock;

import org.belrito.iris.audio.AudioPlayer;

public class AudioRouteManager {

    //
    // Protected variables
    //
    protected static final String TAG = "b";

    //
    // Public types
    //
    public interface SpeakerphoneListener {
        void onSpeakerphoneChanged(boolean pIsSpeakerphone);
    }

    //
    // Private variables
    //
    private Context context;
    private ProximityWakeLock proximityWakeLock;
    /**
     * The pending delayed recheck. startProximityMonitoring replaces it, and each run of
     * updateProximityWakeLock past the screen-off check clears it.
     */
    private ProximityTimer proximityTimer = null;
    /**
     * Last reported sensor state. It is reset to false when monitoring starts, so the wake lock is
     * not taken until a near reading arrives.
     */
    private boolean proximityNear;

    private SpeakerphoneListener listener;
    private AudioManager audioManager;

    /**
     * Null when the device has no Bluetooth adapter or after resetBluetooth; every Bluetooth
     * method here checks it before use.
     */
    private BluetoothHeadsetManager bluetoothManager;

    private HeadsetReceiver bluetoothReceiver;
    private ComponentName mediaButtonReceiver;

    /**
     * Only logs the focus change code; no routing reacts to it.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(final int pFocusChange) {

            AppLog.logDebug(TAG, "[VM] onAudioFocusChange: " + pFocusChange);

        }

    };

    //
    // Constructor
    //
    public AudioRouteManager(Context pContext, AudioManager pAudioManager, SpeakerphoneListener pSpeakerListener) {
        context = pContext;
        audioManager = pAudioManager;
        listener = pSpeakerListener;

        // Bluetooth setup uses context and audioManager, so both are assigned before it.
        initBluetooth();
        proximityWakeLock = new ProximityWakeLock(context);
    }

    //
    // Public methods
    //
    public void setSpeakerphone(boolean pIsOn) {
        // The audio manager is only touched when the state differs. The listener is told on every
        // call, so a repeated request still refreshes it.
        if (pIsOn != isSpeakerphoneOn()) {
            AppLog.logDebug(TAG, "[VM] switchSpeakerphone " + pIsOn);
            applySpeakerphone(pIsOn);
        }

        if (listener != null) {
            listener.onSpeakerphoneChanged(pIsOn);
        }
    }

    public boolean isBluetoothConnected() {
        return bluetoothManager != null && bluetoothManager.isBluetoothDeviceAvailable();
    }

    public boolean isBluetoothAudioActive() {
        return bluetoothManager != null && bluetoothManager.isAudioThroughBluetooth();
    }

    // Supporting methods
    private void applySpeakerphone(boolean pIsOn) {
        audioManager.setSpeakerphoneOn(pIsOn);
    }

    public boolean isSpeakerphoneOn() {
            return audioManager.isSpeakerphoneOn();
    }

    /**
     * The switch runs on a new thread because it first waits on the Bluetooth service connection,
     * so this returns before the route changes.
     */
    public void routeToSpeaker() {
        AppLog.logDebug(TAG, "[VM] audioThroughSpeaker ");
        new SpeakerSwitchThread(true).start();
    }



    public void routeToHandset() {

        AppLog.logDebug(TAG, "[VM] audioThroughHandset ");
        new SpeakerSwitchThread(false).start();
    }

    public void routeToBluetooth() {

        AppLog.logDebug(TAG, "[VM] audioThroughBluetooth ");

        // Speakerphone is cleared, and the listener hears false, before the headset manager is
        // asked to route to Bluetooth.
        setSpeakerphone(false);

        if (bluetoothManager != null) {
            bluetoothManager.routeAudioToBluetooth();
        }


    }

    public boolean isSpeakerOnlyDevice() {
        // Matches one hard-coded device model exactly; SpeakerSwitchThread forces speaker output
        // on that model.
        return Build.MODEL.equals("Lenovo TB3-X70L");
    }

    public void initBluetooth() {

        AppLog.logDebug(TAG, "[VM]  Init bluetooth");
        // Repeated calls keep the existing manager and receivers, so registration happens once per
        // init and reset cycle.
        if (bluetoothManager != null) {

            return;
        }

        // Without an adapter nothing is registered and bluetoothManager stays null.
        if (BluetoothAdapter.getDefaultAdapter() != null) {

            bluetoothManager = new BluetoothHeadsetManager(context, audioManager);

            bluetoothReceiver = new HeadsetReceiver(bluetoothManager);

            IntentFilter filter = HeadsetReceiver.createIntentFilter();
            context.registerReceiver(bluetoothReceiver, filter);

            mediaButtonReceiver = new ComponentName(context.getPackageName(),
                    HeadsetReceiver.class.getName());
            audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
        }
    }

    public void resetBluetooth() {
        AppLog.logDebug(TAG, "[VM] rest bluetooth");

        if (null == bluetoothManager) {
            return;
        }

        // The manager is released and nulled before the unregister steps, so a failure below still
        // lets a later initBluetooth build a new one.
        bluetoothManager.release();
        bluetoothManager = null;

        try {
            AppLog.logDebug(TAG, "[VM] resetBluetooth audio manager mode: "
                    + audioManager.getMode());
            // Mode reset and media-button unregistration share one try: an exception in either is
            // logged and skips the rest of this block.
            audioManager.setMode(AudioManager.MODE_NORMAL);
            AppLog.logDebug(
                    TAG,
                    "[VM] resetBluetooth audio changed manager mode: "
                            + audioManager.getMode());
            audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);


        } catch (Exception e) {
            AppLog.logException(TAG, "[VM] BT", e);
        }
        try {
            // A separate try, so the broadcast receiver is still unregistered when the
            // audio-manager steps fail.
            context.unregisterReceiver(bluetoothReceiver);


        } catch (Exception e) {
            AppLog.logException(TAG, "[VM] BT", e);
        }


    }

    /**
     * Does nothing while bluetoothManager is null, so listeners added before init or after reset
     * are not kept.
     */
    public void addBluetoothListener(BluetoothHeadsetListener pListener) {
        if (bluetoothManager != null) {
            bluetoothManager.addListener(pListener);
        }
    }

    public void removeBluetoothListener(BluetoothHeadsetListener pListener) {
        if (bluetoothManager != null) {
            bluetoothManager.removeListener(pListener);
        }
    }

    public void startProximityMonitoring() {
        // Starts from not-near and schedules a recheck one second later, replacing any pending
        // one.
        proximityNear = false;
        cancelProximityTimer();
        proximityTimer = new ProximityTimer();
        proximityTimer.start();
    }

    /**
     * Cancelling only sets a flag; a sleeping timer still wakes but then does nothing.
     */
    private void cancelProximityTimer() {
        if (proximityTimer != null) {
            proximityTimer.cancel();
            proximityTimer = null;
        }
    }

    public void onProximityChanged(boolean pNear) {
        proximityNear = pNear;
        updateProximityWakeLock();
    }

    public void updateProximityWakeLock() {
        AppLog.logDebug(TAG, "[VM] handleProximity");

        // While the call controller reports the screen off, the wake lock and any pending timer
        // are left as they are.
        if (CallController.getInstance() != null && CallController.getInstance().isScreenOff()) {
            AppLog.logDebug(TAG, "[VM] screen is off");
            return;
        }

        cancelProximityTimer();

        // Example: speaker off, no Bluetooth audio, no wired headset, but a headset still
        // connected gives false, so the lock is released.
        boolean disconnectBluetooth = !isSpeakerphoneOn() && !isBluetoothAudioActive() && !audioManager.isWiredHeadsetOn();
        if (disconnectBluetooth) {
            disconnectBluetooth = !isBluetoothConnected();
        }

        // All five conditions must hold to acquire the lock; any other case releases it, including
        // when there is no AudioPlayer instance.
        if (AudioPlayer.getInstance() != null
                && AudioPlayer.getInstance().isPlaying()
                && proximityNear
                && !context.getResources().getBoolean(R.bool.isTablet)
                && disconnectBluetooth) {
            AppLog.logDebug(TAG, "[VM] acquireProximityWakeLock");
            this.proximityWakeLock.acquire();
        } else {
            AppLog.logDebug(TAG, "[VM] releaseProximityWakeLock");
            this.proximityWakeLock.release();
        }
    }
    /**
     * Sleeps one second, then reruns updateProximityWakeLock unless cancelled; an interrupt only
     * shortens the wait.
     */
    private class ProximityTimer extends Thread {
        private volatile boolean cancelled = false;

        @Override
        public void run() {
            try {
                sleep(1000L);
            } catch (InterruptedException pEx) {
                //nothing to do
            }

            if (!cancelled) {
                updateProximityWakeLock();
            }
        }

        public void cancel() {
            cancelled = true;
        }
    }

    private class SpeakerSwitchThread extends Thread {

        private boolean speakerOn;

        public SpeakerSwitchThread(boolean pSpeakerOn) {
            // On the speaker-only model every switch, routeToHandset included, turns the speaker
            // on.
            speakerOn = pSpeakerOn
                    || isSpeakerOnlyDevice();
        }

        @Override
        public void run() {
            // Audio is pulled back from Bluetooth and waitForServiceConnection is called before
            // the speakerphone flag is set.
            if (bluetoothManager != null) {
                bluetoothManager.routeAudioToPhone();
                bluetoothManager.waitForServiceConnection();
            }
            // setSpeakerphone runs on this background thread, so the listener callback arrives off
            // the caller's thread.
            setSpeakerphone(speakerOn);
        }
    }
}
