/*
 * Turns system broadcasts about Bluetooth headsets into calls on one BluetoothHeadsetListener.
 * onReceive hands each intent to handleIntent on a background thread. Media-button intents go to a
 * one-thread executor in arrival order; every other intent gets a new thread. handleIntent maps
 * vendor events, key events and connection changes to HeadsetVendorEvent's codes, and
 * handleHeadsetEvent turns these into listener calls, timing call-button presses from their down
 * and up events; SCO audio updates go straight to onAudioStateChanged.
 */
package com.belrito.android.common.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.view.KeyEvent;

import com.belrito.android.util.AppLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Generic Bluetooth device receiver implementation.
 *<br>
 * Catches bluetooth states - e.g. connected, disconnected, audio routing - and notifies the listener with BluetoothHeadsetListener.onBluetoothHeadsetConnected ()
 * or BluetoothHeadsetListener.onBluetoothHeadsetDisconnected() or BluetoothHeadsetListener.onAudioStateChanged (int state).
 */
public class HeadsetReceiver extends BroadcastReceiver {

    private static final String TAG = AppLog.getCoreTag(HeadsetReceiver.class);

    private BluetoothHeadsetListener listener;

    /**
     * Time of the latest call-button down in ms since the epoch; the matching up measures the
     * press length from it.
     */
    private long lastCallButtonTime;
    /**
     * Pending short-press report for a vendor short press; a vendor long press cancels it.
     */
    private CallButtonTimer pressTimer;
    /** At most one thread, which ends when no button event has come for a second. */
    private final ExecutorService buttonThread = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * Creates the filter for the intents handled by this receiver.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static IntentFilter createIntentFilter() {
        // The three categories let vendor-specific headset events tagged with those company-id
        // categories match this filter.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(HeadsetVendorEvent.CATEGORY_COMPANY_85);
        filter.addCategory(HeadsetVendorEvent.CATEGORY_COMPANY_63);
        filter.addCategory(HeadsetVendorEvent.CATEGORY_COMPANY_138);
        filter.addAction(HeadsetVendorEvent.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(Intent.ACTION_MEDIA_BUTTON);
        filter.addAction(Intent.ACTION_CALL_BUTTON);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        return filter;
    }

    public HeadsetReceiver(BluetoothHeadsetListener listener) {
        // Every handler calls the listener without a null check, so it must not be null.
        this.listener = listener;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Each broadcast is handled on a new thread, so events may reach the listener concurrently
        // or out of order; the call button's presses and releases are the exception below.
        Runnable handler = new Runnable() {

            @Override
            public void run() {
                handleIntent(intent);
            }
        };
        // A media button broadcast is aborted here, while it is still pending, so receivers after
        // this one do not get it. Its events are handled one at a time, in the order they arrive,
        // so a release is handled after its press and sees the press time that the press set.
        if ((Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) || Intent.EXTRA_KEY_EVENT.equals(intent.getAction()))
                && intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT) != null) {
            this.abortBroadcast();
            buttonThread.execute(handler);
        } else {
            new Thread(handler).start();
        }
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        AppLog.logDebug(TAG, "[bluetoothDevice] intentAction " + action);

        int event = -1;

        // The vendor arguments arrive as an Object[]; a missing or malformed array makes
        // construction throw, which is swallowed, and event stays -1 and is logged as unhandled.
        if (HeadsetVendorEvent.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(action)) {
            HeadsetVendorEvent vendorEvent = null;
            try {
                vendorEvent = new HeadsetVendorEvent((Object[]) intent.getExtras().get(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS));
            }
            catch (Exception e) {
            }
            if (vendorEvent != null) {
                event = vendorEvent.toAction();
            }
            handleHeadsetEvent(event);
        }
        else if (Intent.ACTION_MEDIA_BUTTON.equals(action) || Intent.EXTRA_KEY_EVENT.equals(action)) {
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            AppLog.logDebug(TAG, "[bluetoothDevice] ACTION_MEDIA_BUTTON or  EXTRA_KEY_EVENT" + keyEvent);
            if (keyEvent != null) {
                int action2 = keyEvent.getAction();
                int keyCode = keyEvent.getKeyCode();
                // CALL, HEADSETHOOK and MEDIA_PLAY all count as the call button; other keys were
                // still aborted in onReceive but produce no event.
                if (keyCode == KeyEvent.KEYCODE_CALL ||
                    keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
                    keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                    if (action2 == KeyEvent.ACTION_DOWN) {
                        event = HeadsetVendorEvent.ACTION_BUTTON_CALL_DOWN;
                        handleHeadsetEvent(event);
                    }
                    else if (action2 == KeyEvent.ACTION_UP) {
                        event = HeadsetVendorEvent.ACTION_BUTTON_CALL_UP;
                        handleHeadsetEvent(event);
                    }
                }
            }
        }
        else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
            int extra = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            // -1 marks a missing extra; such updates are dropped, not passed on.
            if (extra == -1) {
                return;
            }
            notifyAudioStateChanged(extra);
        }
        else {
            // Connection changes are mapped onto codes 1 (connected) and 2 (disconnected);
            // anything else stays -1 and is logged as unhandled.
            int state = -1;
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                state = 1;
            }
            else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                state = 2;
            }
            if (android.bluetooth.BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                int state2 = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                // EXTRA_STATE values 2 and 0 are BluetoothProfile.STATE_CONNECTED and
                // STATE_DISCONNECTED; connecting and disconnecting states give no event.
                if (state2 == 2) {
                    state = 1;
                }
                else if (state2 == 0) {
                    state = 2;
                }
            }
            handleHeadsetEvent(state);
        }
    }

    private void handleHeadsetEvent(int event) {
        switch (event) {
        case HeadsetVendorEvent.ACTION_HEADSET_CONNECTED:
            AppLog.logDebug(TAG, "[bluetoothDevice] ACTION_HEADSET_CONNECTED");
            listener.onBluetoothHeadsetConnected();
            break;
        case HeadsetVendorEvent.ACTION_HEADSET_DISCONNECTED:
            AppLog.logDebug(TAG, "[bluetoothDevice] ACTION_HEADSET_DISCONNECTED");
            listener.onBluetoothHeadsetDisconnected();
            break;
        case HeadsetVendorEvent.ACTION_BUTTON_VOLUME_UP:
            AppLog.logDebug(TAG, "[bluetoothDevice] ACTION_BUTTON_VOLUME_UP");
            break;
        case HeadsetVendorEvent.ACTION_BUTTON_VOLUME_DOWN:
            AppLog.logDebug(TAG, "[bluetoothDevice] ACTION_BUTTON_VOLUME_DOWN");
            break;
        case HeadsetVendorEvent.ACTION_BUTTON_CALL_UP:
            AppLog.logDebug(TAG, "[bluetoothDevice] ACTION_BUTTON_CALL_UP");
            // Example: a down at t and an up at t+1500 give a short press, an up at t+3000 a long
            // press, and 4000 ms or more nothing; an up with no earlier down measures from 0 and
            // gives nothing, while a duration of 0 or less falls to the second branch as a long
            // press.
            long duration = System.currentTimeMillis() - lastCallButtonTime;
            if (duration > 0 && duration < 2000) {
                listener.onBluetoothCallButtonPressed();
            }
            else if (duration < 4000) {
                listener.onBluetoothCallButtonLongPressed();
            }
            break;
        case HeadsetVendorEvent.ACTION_BUTTON_CALL_DOWN:
            AppLog.logDebug(TAG, "[bluetoothDevice] ACTION_BUTTON_CALL_DOWN");
            lastCallButtonTime = System.currentTimeMillis();
            break;
        case HeadsetVendorEvent.ACTION_BUTTON_CALL_PRESS:
            AppLog.logDebug(TAG, "[bluetoothDevice] ACTION_BUTTON_CALL_PRESS");
            // A vendor short press is reported only after 1.2 s, so a long press arriving within
            // that time replaces it.
            startCallButtonTimer();
            break;
        case HeadsetVendorEvent.ACTION_BUTTON_CALL_LONG_PRESS:
            AppLog.logDebug(TAG, "[bluetoothDevice] ACTION_BUTTON_CALL_LONG_PRESS");
            cancelCallButtonTimer();
            listener.onBluetoothCallButtonLongPressed();
            break;
        default:
            AppLog.logDebug(TAG, "[bluetoothDevice] Headset event not handled:" + event);
            break;
        }
    }

    private void notifyAudioStateChanged(int state) {
        listener.onAudioStateChanged(state);
    }

    private void startCallButtonTimer() {
        cancelCallButtonTimer();
        pressTimer = new CallButtonTimer();
        pressTimer.start();
    }

    private void cancelCallButtonTimer() {
        if (pressTimer != null) {
            pressTimer.cancel();
        }
    }

    /**
     * Reports a short press after 1200 ms unless cancelled; the listener call comes from this
     * thread.
     */
    private class CallButtonTimer extends Thread {

        private volatile boolean cancelled;

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            try {
                sleep(1200);
            }
            catch (InterruptedException e) {
            }
            if (!cancelled) {
                listener.onBluetoothCallButtonPressed();
            }
        }
    }
}
