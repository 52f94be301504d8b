/*
 * Chooses where call audio plays and keeps the Bluetooth and wired-headset receivers registered
 * for the span of a call session. prepareForCall creates the Bluetooth manager on demand and
 * registers both receivers; release undoes that and bumps a generation counter under the object's
 * lock. Speaker and handset switches run on a fresh thread, and their speaker change applies only
 * if no release happened since they started, while audioThroughBluetooth and switchSpeakerphone
 * act at once on the caller's thread. While no manager exists, the Bluetooth queries return false
 * and the Bluetooth manager calls are skipped.
 */
package com.belrito.android.common.calls.controller;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import com.belrito.android.common.bluetooth.BluetoothHeadsetListener;
import com.belrito.android.common.bluetooth.BluetoothHeadsetManager;
import com.belrito.android.common.bluetooth.HeadsetReceiver;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.util.AppLog;

/**
 * Routes the call audio to the speaker, the handset or a Bluetooth headset (through
 * BluetoothHeadsetManager), and reports speaker switches and wired headset plugs.
 */
class AudioController implements IAudioController {

    private static final String TAG = AppLog.getCoreTag(AudioController.class);

    private final Context context;
    private final AudioManager audioManager;
    private final SpeakerphoneListener listener;
    /**
     * Null until initBluetooth finds an adapter, and null again after release; every user checks
     * for null first.
     */
    private BluetoothHeadsetManager bluetoothManager;
    private HeadsetReceiver bluetoothReceiver;
    /**
     * The one headset listener attached for the current call, kept so the next prepareForCall can
     * detach it.
     */
    private BluetoothHeadsetListener callListener;
    /**
     * Keeps the plug receiver registered at most once, and lets release unregister it only while
     * it is registered.
     */
    private boolean wiredHeadsetRegistered;
    /**
     * Generation counter, read and bumped only under this object's lock; a pending route switch
     * compares it with the value it saw when it started.
     */
    private int releaseCount;

    private final BroadcastReceiver wiredHeadsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // the sticky broadcast delivered on registering is the current state, not a change
            if (!isInitialStickyBroadcast()) {
                // A missing state extra reads as 0, so it is reported as unplugged.
                listener.onHeadSetStateChange(intent.getIntExtra("state", 0) == 1);
            }
        }
    };

    AudioController(Context context, SipCallManager sipCallManager, AudioManager audioManager, SpeakerphoneListener listener) {
        this.context = context;
        this.audioManager = audioManager;
        this.listener = listener;
    }

    @Override
    public boolean getSpeakerOn() {
        return audioManager.isSpeakerphoneOn();
    }

    @Override
    public boolean isBluetoothDeviceAvailable() {
        return bluetoothManager != null && bluetoothManager.isBluetoothDeviceAvailable();
    }

    boolean isWaitingForAudioRouteChange() {
        return bluetoothManager != null && bluetoothManager.isWaitingForAudioRouteChange();
    }

    @Override
    public boolean isAudioThroughBluetooth() {
        return bluetoothManager != null && bluetoothManager.isAudioThroughBluetooth();
    }

    /**
     * A tablet model without an earpiece.
     */
    boolean isHandsetDisabledModel() {
        // Exact, case-sensitive comparison with Build.MODEL; every other model yields false.
        return "Lenovo TB3-X70L".equals(Build.MODEL);
    }

    @Override
    public void audioThroughSpeaker() {
        routeToPhone(true);
    }

    @Override
    public void audioThroughHandset() {
        routeToPhone(false);
    }

    /**
     * Leaving Bluetooth waits for the headset service, so it runs off the caller's thread.
     */
    private void routeToPhone(final boolean speaker) {
        final BluetoothHeadsetManager manager = bluetoothManager;
        final int generation;
        synchronized (this) {
            // Example: generation is 3 here; if release runs before the thread takes the lock,
            // releaseCount becomes 4 and the speaker switch is dropped.
            generation = releaseCount;
        }
        new Thread("AudioRouteThread") {
            @Override
            public void run() {
                if (manager != null) {
                    manager.routeAudioToPhone();
                }
                // Only the speaker is set under the lock: the listener asks SipCallManager, whose
                // lock a call's end holds while it calls release().
                synchronized (AudioController.this) {
                    // Skips both the speaker change and the listener once the session was
                    // released, so a late thread cannot turn the speaker back on after release
                    // switched it off.
                    if (generation != releaseCount) {
                        return;
                    }
                    AppLog.logDebug(TAG, "switchSpeakerphone " + speaker);
                    audioManager.setSpeakerphoneOn(speaker);
                }
                listener.onSpeakerPhoneSwitched(speaker);
            }
        }.start();
    }

    @Override
    public void audioThroughBluetooth() {
        // Unlike routeToPhone this runs synchronously with no release check; the speaker is turned
        // off and reported before Bluetooth is asked for the audio.
        switchSpeakerphone(false);
        if (bluetoothManager != null) {
            bluetoothManager.routeAudioToBluetooth();
        }
    }

    void switchSpeakerphone(boolean enable) {
        AppLog.logDebug(TAG, "switchSpeakerphone " + enable);
        audioManager.setSpeakerphoneOn(enable);
        listener.onSpeakerPhoneSwitched(enable);
    }

    /**
     * Video calls are heard on the speaker unless a headset takes the audio.
     */
    void tuneAudioForVideoCall() {
        // A pending Bluetooth route change counts like a connected headset, so the speaker is not
        // forced on while the headset takes over; with a wired headset plugged in, the route is
        // left untouched.
        if (!audioManager.isWiredHeadsetOn() && !isAudioThroughBluetooth() && !isWaitingForAudioRouteChange()) {
            switchSpeakerphone(true);
        }
    }

    void initBluetooth() {
        // Idempotent, and a device without a Bluetooth adapter keeps the manager null for good.
        if (bluetoothManager != null || BluetoothAdapter.getDefaultAdapter() == null) {
            return;
        }
        bluetoothManager = new BluetoothHeadsetManager(context, audioManager);
        bluetoothReceiver = new HeadsetReceiver(bluetoothManager);
        context.registerReceiver(bluetoothReceiver, HeadsetReceiver.createIntentFilter());
    }

    /**
     * Sets up the headset for a new call; its buttons go to the given listener (replacing the
     * previous call's).
     */
    void prepareForCall(BluetoothHeadsetListener headsetListener) {
        initBluetooth();
        if (bluetoothManager != null) {
            // Detaches the previous call's listener so that headset buttons reach only the new
            // call.
            if (callListener != null) {
                bluetoothManager.removeListener(callListener);
            }
            bluetoothManager.addListener(headsetListener);
        }
        callListener = headsetListener;
        if (!wiredHeadsetRegistered) {
            context.registerReceiver(wiredHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
            wiredHeadsetRegistered = true;
        }
    }

    void notifyBluetoothRingtoneStarted() {
        if (bluetoothManager != null) {
            bluetoothManager.notifyRingtoneStarted();
        }
    }

    void notifyBluetoothRingtoneStopped() {
        if (bluetoothManager != null) {
            bluetoothManager.notifyRingtoneStopped();
        }
    }

    void onMobileCallEnded() {
        if (bluetoothManager != null) {
            bluetoothManager.mobileCallEnded();
        }
    }

    /**
     * After the last call: headset and receivers released, speaker off, normal audio mode.
     */
    synchronized void release() {
        // Bumped first, under the lock the route thread also takes, so any switch started earlier
        // sees a changed count.
        releaseCount++;
        if (bluetoothManager != null) {
            bluetoothManager.release();
            bluetoothManager = null;
            // An IllegalArgumentException from a receiver that is not registered is logged, and
            // the rest of the teardown still runs.
            try {
                context.unregisterReceiver(bluetoothReceiver);
            } catch (IllegalArgumentException e) {
                AppLog.logException(TAG, "headset receiver", e);
            }
        }
        callListener = null;
        if (wiredHeadsetRegistered) {
            context.unregisterReceiver(wiredHeadsetReceiver);
            wiredHeadsetRegistered = false;
        }
        // Leaves the device with the speaker off and in MODE_NORMAL, whatever route the call used.
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }
}
