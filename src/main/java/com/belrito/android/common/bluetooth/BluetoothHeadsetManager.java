/*
 * Keeps track of a Bluetooth headset and of SCO audio routing for the app, and relays headset
 * events to its registered listeners. initHeadset requests a profile proxy, and
 * HeadsetServiceListener answers it; route requests go to AudioManager, and onAudioStateChanged
 * confirms them later. Two one-permit semaphores mark work in progress. serviceSemaphore is held
 * while the proxy is set up, while a ringtone plays, or while a route request is issued;
 * routeSemaphore is held while a route change awaits confirmation. A ControlThread gives up on an
 * unconfirmed change after 15 seconds, and waitForServiceConnection blocks callers until both
 * semaphores are free.
 */
package com.belrito.android.common.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.belrito.android.util.AppLog;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Semaphore;

/**
 * Implements BluetoothHeadsetListener so it can receive the same connect, call-button and audio
 * events that it relays to its own listeners.
 */
public class BluetoothHeadsetManager implements BluetoothHeadsetListener {

    private static final String TAG = AppLog.getCoreTag(BluetoothHeadsetManager.class);

    // Own state while SCO audio is being switched off
    private static final int SCO_AUDIO_STATE_DISCONNECTING = 4;

    // Interface between application and manager
    private Set<BluetoothHeadsetListener> listeners = new CopyOnWriteArraySet<BluetoothHeadsetListener>();

    private BluetoothAdapter bluetoothAdapter;
    // System services
    private AudioManager audioManager;
    private Context context;

    // Service synchronization
    private Semaphore serviceSemaphore = new Semaphore(1);
    /**
     * Held from the moment a route change is issued until onAudioStateChanged confirms it, the
     * ControlThread times it out, or resetHeadset frees it.
     */
    private Semaphore routeSemaphore = new Semaphore(1);
    /**
     * Listener of the latest proxy request; resetHeadset marks it answered so its timeout thread
     * does not run the disconnect path again.
     */
    private HeadsetServiceListener headsetListener;

    // Headset stuff
    private BluetoothHeadset headset;
    /**
     * True only after the proxy has reported a device in STATE_CONNECTED; cleared by resetHeadset.
     */
    private boolean headsetConnected = false;
    /**
     * Whether the app wants audio on the headset: set by routeAudioToBluetooth and when a headset
     * is found, cleared by routeAudioToPhone, and read by mobileCallEnded to restore the route.
     */
    private volatile boolean routeToBluetooth = false;
    /**
     * Holds one of AudioManager's SCO states or the own DISCONNECTING value; CONNECTING and
     * DISCONNECTING mean a request is in flight and routeSemaphore is taken.
     */
    private volatile int audioState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
    /**
     * Timeout for the latest route change; each start replaces it, and only a cancel flag stops
     * the old one.
     */
    private ControlThread controlThread;

    /**
     * Starts the proxy request at once, so serviceSemaphore may still be held when the constructor
     * returns; waitForServiceConnection blocks until the request is answered.
     */
    public BluetoothHeadsetManager(Context context, AudioManager audioManager) {
        this.audioManager = audioManager;
        this.context = context;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        initHeadset();
    }

    /**
     * A listener already in the set is not added twice; adding or removing during a notification
     * loop does not change that loop, which iterates a snapshot.
     */
    public void addListener(BluetoothHeadsetListener listener) {
        listeners.add(listener);
    }

    public void removeListener(BluetoothHeadsetListener listener) {
        listeners.remove(listener);
    }

    /**
     * Stops the audio routing controller thread, closes the headset service and releases the semaphores.
     */
    public void release() {
        // Listeners are swapped for an empty set before resetHeadset, so the disconnect it reports
        // reaches none of them.
        context = null;
        listeners = new CopyOnWriteArraySet<BluetoothHeadsetListener>();
        resetHeadset();
        stopControlThread();
        // audioManager is cleared only after resetHeadset, so stopBluetoothAudio inside it can
        // still switch SCO off; later calls check it for null.
        audioManager = null;
        // Permits still taken by a pending proxy request or route change are returned, so threads
        // blocked in waitForServiceConnection or a route call can continue.
        releaseServiceSemaphore();
        AppLog.logDebug(TAG, "[bluetoothDevice-semaphore] releaseManager release serviceSemaphore");
        releaseRouteSemaphore();
        AppLog.logDebug(TAG, "[bluetoothDevice-semaphore] releaseManager release routeSemaphore");
    }

    private void releaseRouteSemaphore() {
        // Adds a permit only when none is free, so the count never exceeds one however many paths
        // release it; e.g. a confirmation in onAudioStateChanged followed by resetHeadset releases
        // twice, and the second call does nothing.
        if (routeSemaphore.availablePermits() == 0) {
            routeSemaphore.release();
            AppLog.logDebug(TAG, "[bluetoothDevice-semaphore] releaseRouteSemaphore");
        }
    }

    private void releaseServiceSemaphore() {
        if (serviceSemaphore.availablePermits() == 0) {
            serviceSemaphore.release();
            AppLog.logDebug(TAG, "[bluetoothDevice-semaphore] releaseServiceSemaphore");
        }
    }

    //
    // Bluetooth device service listeners
    //
    @Override
    public void onBluetoothHeadsetConnected() {
        AppLog.logDebug(TAG, "[bluetoothDevice] onBluetoothHeadsetConnected");
        // A second connect broadcast does not request a new proxy; otherwise initHeadset asks the
        // proxy, and its callback decides whether a headset really is connected and notifies
        // listeners.
        if (headsetConnected == true) {
            AppLog.logDebug(TAG, "[bluetoothDevice] already connected");
            return;
        }
        initHeadset();
    }

    @Override
    public void onBluetoothHeadsetDisconnected() {
        AppLog.logDebug(TAG, "[bluetoothDevice] onBluetoothHeadsetDisconnected");
        // Repeated disconnects are dropped, so listeners hear one disconnect per connection;
        // initHeadset also calls this when no headset is found, which resets only if one was
        // marked connected.
        if (headsetConnected == false) {
            AppLog.logDebug(TAG, "[bluetoothDevice] already disconnected");
            return;
        }
        resetHeadset();
    }

    @Override
    public void onBluetoothCallButtonPressed() {
        for (BluetoothHeadsetListener listener : listeners) {
            listener.onBluetoothCallButtonPressed();
        }
    }

    @Override
    public void onBluetoothCallButtonLongPressed() {
        for (BluetoothHeadsetListener listener : listeners) {
            listener.onBluetoothCallButtonLongPressed();
        }
    }

    /**
     * Takes the service semaphore while the ringtone plays.
     */
    public void notifyRingtoneStarted() {
        try {
            AppLog.logDebug(TAG, "[bluetoothDevice-semaphore] notifyBluetoothRingtoneStarted get serviceSemaphore");
            // Blocks while a proxy or route request holds the permit; once taken, route requests
            // and waitForServiceConnection wait until notifyRingtoneStopped. An interrupt is
            // swallowed and the method returns without the permit.
            serviceSemaphore.acquire();
        }
        catch (InterruptedException e) {
        }
    }

    /**
     * Releases the service semaphore taken when the ringtone started.
     */
    public void notifyRingtoneStopped() {
        releaseServiceSemaphore();
        AppLog.logDebug(TAG, "[bluetoothDevice-semaphore] notifyBluetoothRingtoneStopped release serviceSemaphore");
    }

    /**
     * @return <code>true</code> if the audio is routed through bluetooth headset.
     */
    public boolean isAudioThroughBluetooth() {
        AppLog.logDebug(TAG, "[bluetoothDevice] isAudioThroughBluetooth " + (audioState == AudioManager.SCO_AUDIO_STATE_CONNECTED));
        // CONNECTED is set only by onAudioStateChanged, after the system has reported the route as
        // up.
        return audioState == AudioManager.SCO_AUDIO_STATE_CONNECTED;
    }

    /**
     * @return <code>true</code> if there is an available headset.
     */
    public boolean isBluetoothDeviceAvailable() {
        AppLog.logDebug(TAG, "[bluetoothDevice] isBluetoothDeviceAvailable " + headsetConnected);
        return headsetConnected;
    }

    /**
     * @return <code>true</code> if a change of the audio route was requested and has not been confirmed yet.
     */
    public boolean isWaitingForAudioRouteChange() {
        // Example: after startBluetoothSco sets CONNECTING, this stays true until
        // onAudioStateChanged or the ControlThread moves the state to CONNECTED or DISCONNECTED.
        boolean waiting = (audioState == AudioManager.SCO_AUDIO_STATE_CONNECTING) || (audioState == SCO_AUDIO_STATE_DISCONNECTING);
        AppLog.logDebug(TAG, "[bluetoothDevice] isWaitingForAudioRouteChange " + waiting);
        return waiting;
    }

    /**
     * Suspends thread until <code>serviceSemaphore</code> and <code>routeSemaphore</code> are released from other threads.
     */
    public void waitForServiceConnection() {
        try {
            AppLog.logDebug(TAG, "[bluetoothDevice-semaphore] waiteForServiceConnection get serviceSemaphore");
            // The permit is taken and released at once, only to wait out the current holder; the
            // same is then done for the route semaphore, which can take up to the ControlThread's
            // 15 seconds.
            serviceSemaphore.acquire();
        }
        catch (InterruptedException e) {
        }
        releaseServiceSemaphore();
        AppLog.logDebug(TAG, "[bluetoothDevice-semaphore] waiteForServiceConnection release serviceSemaphore");
        try {
            AppLog.logDebug(TAG, "[bluetoothDevice-semaphore] waiteForServiceConnection get routeSemaphore");
            routeSemaphore.acquire();
        }
        catch (InterruptedException e) {
        }
        releaseRouteSemaphore();
        AppLog.logDebug(TAG, "[bluetoothDevice-semaphore] waiteForServiceConnection release routeSemaphore");
    }

    public void routeAudioToPhone() {
        // The wish is cleared first so a later mobileCallEnded does not bring the headset route
        // back.
        routeToBluetooth = false;
        stopBluetoothAudio();
    }

    private void stopBluetoothAudio() {
        try {
            AppLog.logDebug(TAG, "[bluetoothDevice-semaphore] routeAudioToDevice get serviceSemaphore");
            serviceSemaphore.acquire();
        }
        catch (InterruptedException e) {
        }
        AppLog.logDebug(TAG, "[bluetoothDevice] routeAudioToDevice");
        // Only a confirmed CONNECTED route is switched off; in CONNECTING or DISCONNECTING nothing
        // is done, so a pending connect goes on.
        if (audioState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
            AppLog.logDebug(TAG, "[bluetoothDevice] routeAudioToDevice in if");
            try {
                AppLog.logDebug(TAG, "[bluetoothDevice-semaphore] routeAudioToBluetooth get routeSemaphore");
                // Waits for any earlier route change to finish; the permit is then held until
                // onAudioStateChanged reports DISCONNECTED or the ControlThread fires.
                routeSemaphore.acquire();
            }
            catch (InterruptedException e) {
            }
            audioState = SCO_AUDIO_STATE_DISCONNECTING;
            if (audioManager != null) {
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
            }
            // If no SCO broadcast confirms the switch-off within 15 seconds, the thread reports
            // DISCONNECTED itself.
            startControlThread();
        }
        releaseServiceSemaphore();
        AppLog.logDebug(TAG, "[bluetoothDevice-semaphore] routeAudioToBluetooth release serviceSemaphore");
    }

    public void routeAudioToBluetooth() {
        routeToBluetooth = true;
        requestBluetoothAudio();
    }

    /**
     * Requests bluetooth SCO routing while holding the service semaphore.
     * The result arrives later through <code>onAudioStateChanged</code>.
     */
    private void requestBluetoothAudio() {
        try {
            AppLog.logDebug(TAG, "[bluetoothDevice-semaphore] routeAudioToBluetooth get serviceSemaphore");
            serviceSemaphore.acquire();
        }
        catch (InterruptedException e) {
        }
        // Holding serviceSemaphore makes the request wait for a pending proxy setup or a playing
        // ringtone.
        startBluetoothSco();
        releaseServiceSemaphore();
        AppLog.logDebug(TAG, "[bluetoothDevice-semaphore] routeAudioToBluetooth release serviceSemaphore");
    }

    private void startBluetoothSco() {
        AppLog.logDebug(TAG, "[bluetoothDevice] routeAudioToBluetooth isBluetoothScoConnected: " + headsetConnected + " isBluetoothScoAvailableOffCall: "
                + Boolean.toString(audioManager != null && audioManager.isBluetoothScoAvailableOffCall()) + " state: " + audioState);

        // All four must hold: a headset found by the proxy, an AudioManager, SCO usable outside a
        // call, and no route up or in flight; otherwise nothing happens and no listener is told.
        // Callers own serviceSemaphore: requestBluetoothAudio takes it, and the delayed thread in
        // onServiceConnected keeps the permit taken by initHeadset.
        if (headsetConnected && audioManager != null && audioManager.isBluetoothScoAvailableOffCall() && audioState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
            AppLog.logDebug(TAG, "[bluetoothDevice] routeAudioToBluetooth in if");
            try {
                AppLog.logDebug(TAG, "[bluetoothDevice-semaphore] routeAudioToBluetooth get routeSemaphore");
                routeSemaphore.acquire();
            }
            catch (InterruptedException e) {
            }
            // CONNECTING is set before the system call so isWaitingForAudioRouteChange is already
            // true when the broadcast with the new state arrives.
            audioState = AudioManager.SCO_AUDIO_STATE_CONNECTING;
            if (audioManager != null) {
                audioManager.setBluetoothScoOn(true);
                audioManager.startBluetoothSco();
            }
            startControlThread();
        }
    }

    /**
     * Requests the headset profile proxy. The service semaphore stays taken until
     * <code>HeadsetServiceListener</code> reports back or its timeout expires.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initHeadset() {
        // With Bluetooth off no proxy is requested and the disconnect path runs instead, which
        // resets only if a headset was marked connected.
        if (bluetoothAdapter.isEnabled()) {
            AppLog.logDebug(TAG, "[bluetoothDevice] initHeadset");
            try {
                AppLog.logDebug(TAG, "[bluetoothDevice-semaphore] initHeadset get serviceSemaphore");
                // The permit taken here is returned by whichever answers first: onServiceConnected
                // (after its 500 ms delayed start), onServiceDisconnected, the 3-second timeout,
                // or resetHeadset.
                serviceSemaphore.acquire();
            }
            catch (InterruptedException e) {
            }
            // A new listener per request, so markServiceReady in resetHeadset affects only the
            // latest one.
            headsetListener = new HeadsetServiceListener();
            if (bluetoothAdapter.getProfileProxy(context, headsetListener, BluetoothProfile.HEADSET)) {
                headsetListener.startConnectionTimeout();
            }
            else {
                // getProfileProxy refused, so no callback or timeout will come and the permit is
                // released here.
                onBluetoothHeadsetDisconnected();
                releaseServiceSemaphore();
                AppLog.logDebug(TAG, "[bluetoothDevice-semaphore] initHeadset release serviceSemaphore - getProfileProxy error");
            }
        }
        else {
            this.onBluetoothHeadsetDisconnected();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void resetHeadset() {
        AppLog.logDebug(TAG, "[bluetoothDevice] resetHeadset");
        if (headsetListener != null) {
            // Marking the request answered keeps its timeout thread from calling
            // onBluetoothHeadsetDisconnected later.
            headsetListener.markServiceReady();
        }
        headsetConnected = false;
        bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
        headset = null;
        // Both permits are freed before stopBluetoothAudio, which needs serviceSemaphore and, for
        // a CONNECTED route, routeSemaphore; a held permit would block it here.
        releaseServiceSemaphore();
        releaseRouteSemaphore();
        stopBluetoothAudio();
        // Set right after stopBluetoothAudio, so its DISCONNECTING does not stay and the
        // ControlThread it started finds no pending change, unless a new request starts within
        // those 15 seconds.
        audioState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
        for (BluetoothHeadsetListener listener : listeners) {
            listener.onBluetoothHeadsetDisconnected();
        }
    }

    /**
     * Called when a mobile call has ended. If routing to bluetooth is set up (routeToBluetooth == true)
     * bluetooth routing is requested again.
     */
    public void mobileCallEnded() {
        AppLog.logDebug(TAG, "[bluetoothDevice] mobileCallEnded");
        if (routeToBluetooth) {
            AppLog.logDebug(TAG, "[bluetoothDevice] mobileCallEnded in if");
            // Forced to DISCONNECTED because startBluetoothSco starts only from that state; e.g. a
            // CONNECTED left over from before the call would make the request do nothing.
            audioState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
            requestBluetoothAudio();
        }
    }

    @Override
    public void onAudioStateChanged(final int systemState) {
        // Synchronized because broadcast handler threads and the ControlThread may report at the
        // same time.
        synchronized (this) {
            AppLog.logDebug(TAG, "[bluetoothDevice] onAudioStateChanged systemState " + systemState + " our state " + audioState);
            boolean isUsingBluetoothAudioRoute = systemState == AudioManager.SCO_AUDIO_STATE_CONNECTED;
            boolean notUsingBluetoothAudioRoute = systemState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED || systemState == AudioManager.SCO_AUDIO_STATE_ERROR;

            // Any other system value, such as CONNECTING, is stored as is, with no listener call
            // and the route permit still held.
            audioState = systemState;
            if (isUsingBluetoothAudioRoute) {
                // Cancelling the timeout first keeps it from reporting DISCONNECTED over a
                // confirmed route.
                stopControlThread();
                audioState = AudioManager.SCO_AUDIO_STATE_CONNECTED;
                for (BluetoothHeadsetListener listener : listeners) {
                    listener.onAudioStateChanged(systemState);
                }
                // Returns the permit taken by the request; if no request held it, as with an
                // unrequested broadcast, the release does nothing.
                releaseRouteSemaphore();
                AppLog.logDebug(TAG, "[bluetoothDevice-semaphore] onAudioStateChanged release routeSemaphore");
            } else if (notUsingBluetoothAudioRoute) {
                stopControlThread();
                // ERROR becomes DISCONNECTED in the own state, but listeners receive the raw
                // systemState.
                audioState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
                for (BluetoothHeadsetListener listener : listeners) {
                    listener.onAudioStateChanged(systemState);
                }
                releaseRouteSemaphore();
                AppLog.logDebug(TAG, "[bluetoothDevice-semaphore] onAudioStateChanged release routeSemaphore");
            }

            AppLog.logDebug(TAG, "[bluetoothDevice] onAudioStateChanged isUsingBluetoothAudioRoute: " + (audioState == AudioManager.SCO_AUDIO_STATE_CONNECTED));
        }
    }

    private void startControlThread() {
        // The previous thread is only flagged, not interrupted, so it sleeps out its time and then
        // exits without acting.
        stopControlThread();
        controlThread = new ControlThread();
        controlThread.start();
    }

    private void stopControlThread() {
        if (controlThread != null) {
            controlThread.cancel();
        }
    }

    /**
     * Waits 15 seconds and resets Bluetooth audio routing if the route change is still pending.
     */
    private class ControlThread extends Thread {

        private volatile boolean cancelled;

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            try {
                // An interrupt ends the wait early and is not reported; the flag and the state
                // decide what follows.
                sleep(15 * 1000);
            }
            catch (InterruptedException e) {
            }
            // Example: routeAudioToBluetooth with no SCO broadcast for 15 s leaves CONNECTING, so
            // SCO is stopped and DISCONNECTED is reported, which frees routeSemaphore and notifies
            // listeners.
            if (!cancelled && isWaitingForAudioRouteChange()) {
                AppLog.logDebug(TAG, "[bluetoothDevice] ControlThread isNotCanceled");
                // Only a pending connect needs SCO stopped here; a pending disconnect already
                // called stopBluetoothSco.
                if (audioState == AudioManager.SCO_AUDIO_STATE_CONNECTING && audioManager != null) {
                    audioManager.stopBluetoothSco();
                    audioManager.setBluetoothScoOn(false);
                }
                onAudioStateChanged(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
            }
        }
    }

    /**
     * Receives the headset profile proxy, notifies the listeners when a headset is connected
     * and releases the service semaphore taken in <code>initHeadset</code>.
     */
    private class HeadsetServiceListener implements BluetoothProfile.ServiceListener {

        volatile boolean serviceConnected = false;

        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // Set first so the 3-second timeout does nothing once this callback has come.
            serviceConnected = true;
            boolean hasHeadset = false;
            if (profile == BluetoothHeadset.HEADSET) {
                // A proxy from an earlier request is closed before the new one replaces it.
                if (headset != null && headset != proxy) {
                    bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
                }
                headset = (BluetoothHeadset) proxy;
                List<BluetoothDevice> connectedDevices = proxy.getConnectedDevices();
                // Without an AudioManager, as after release, a connected device is not counted as
                // a headset.
                if (audioManager != null && !connectedDevices.isEmpty()) {
                    BluetoothDevice device = null;
                    for (BluetoothDevice bluetoothDevice : connectedDevices) {
                        int deviceConnectionState = proxy.getConnectionState(bluetoothDevice);
                        AppLog.logDebug(TAG, "[bluetoothDevice] initHeadset: has device: " + bluetoothDevice.getName() + " deviceConnectionState " + deviceConnectionState);
                        // The first device in STATE_CONNECTED counts; the rest are not examined.
                        if (deviceConnectionState == BluetoothProfile.STATE_CONNECTED) {
                            device = bluetoothDevice;
                            break;
                        }
                    }
                    hasHeadset = device != null;
                }
            }
            if (hasHeadset) {
                AppLog.logDebug(TAG, "[bluetoothDevice] initHeadset: has headset");
                headsetConnected = true;
                routeToBluetooth = true;
                for (BluetoothHeadsetListener listener : listeners) {
                    listener.onBluetoothHeadsetConnected();
                }
                // The delayed start runs on its own thread so this callback returns at once; it
                // keeps the permit from initHeadset until after startBluetoothSco, so
                // waitForServiceConnection returns only once the route request is issued.
                new Thread() {

                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                        }
                        catch (InterruptedException e) {
                        }
                        startBluetoothSco();
                        releaseServiceSemaphore();
                        AppLog.logDebug(TAG, "[bluetoothDevice-semaphore] initHeadset release serviceSemaphore");

                    }
                }.start();
            }
            else {
                AppLog.logDebug(TAG, "[bluetoothDevice] initHeadset: has no headset");
                // Runs the disconnect path, which resets only if a headset was marked connected,
                // and returns the permit from initHeadset.
                onBluetoothHeadsetDisconnected();
                releaseServiceSemaphore();
                AppLog.logDebug(TAG, "[bluetoothDevice-semaphore] initHeadset release serviceSemaphore");
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void onServiceDisconnected(int profile) {
            // Counts as an answer so the timeout does not run the disconnect path a second time.
            serviceConnected = true;
            onBluetoothHeadsetDisconnected();
            releaseServiceSemaphore();
            AppLog.logDebug(TAG, "[bluetoothDevice-semaphore] initHeadset release serviceSemaphore");
        }

        /**
         * Timeout to avoid applications getting stuck if getProfileProxy returns but doesn't call onServiceConnected.
         */
        private void startConnectionTimeout() {
            new Thread() {

                @Override
                public void run() {
                    try {
                        sleep(3000);
                    }
                    catch (InterruptedException e) {
                    }
                    // Neither callback nor resetHeadset answered within 3 seconds: the headset is
                    // treated as gone and the permit from initHeadset is returned.
                    if (!serviceConnected) {
                        onBluetoothHeadsetDisconnected();
                        releaseServiceSemaphore();
                    }
                }
            }.start();
        }

        /**
         * Marks the service as answered so the connection timeout does nothing.
         */
        private void markServiceReady() {
            serviceConnected = true;
        }
    }
}
