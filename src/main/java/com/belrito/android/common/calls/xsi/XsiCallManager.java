/*
 * Keeps a local copy of the server's call list and rebuilds it wholesale from each successful
 * getCalls reply. A read runs on every phone call-state change and after every request this class
 * sends. Current, background and waiting calls are not stored; they are found by scanning the list
 * under its own lock, while the one-second call timer is guarded by the instance lock. After each
 * rebuild the timer is started or stopped and both listeners are told what changed. Once
 * clearXsiCallLogic has run, a reply arriving afterwards never restarts the timer and finds no
 * listeners.
 */
package com.belrito.android.common.calls.xsi;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.common.calls.CallTimerListener;
import com.belrito.android.common.calls.CallTimerTask;
import com.belrito.android.common.calls.PhoneCallStateHandler;
import com.belrito.android.common.calls.TelephonyStateListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.CommunicationEventsListener;
import com.belrito.android.util.AppLog;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;
import com.belrito.xsicore.XsiManager;
import com.belrito.xsicore.XsiSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * The calls on the user's line that the XSI server controls (e.g. a mobile call through the
 * server): it reads them when the phone's call state changes and after each request, and holds,
 * transfers, merges and ends them through the XSI client (CallController.getXsiManager).
 */
public class XsiCallManager {

    private static final String TAG = AppLog.getCoreTag(XsiCallManager.class);

    /**
     * Guarded by synchronizing on the list itself; update replaces its contents in one block.
     */
    private final List<XsiCall> calls = new ArrayList<>();
    private XsiCallEventsListener uiListener;
    private CommunicationEventsListener communicationListener;
    /**
     * Non-null exactly while a tick task is scheduled; read and written only in the synchronized
     * timer methods.
     */
    private Timer timer;
    /**
     * Set once by clearXsiCallLogic and never reset, so startTimer stays a no-op afterwards.
     */
    private volatile boolean cleared;

    private final TelephonyStateListener phoneListener = new TelephonyStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // State and number are ignored; any change just triggers a fresh read from the server.
            refreshCalls();
        }
    };
    private final PhoneCallStateHandler phoneCallStateHandler;

    public XsiCallManager(Context context, PhoneCallStateHandler phoneCallStateHandler) {
        this.phoneCallStateHandler = phoneCallStateHandler;
        phoneCallStateHandler.addListener(phoneListener);
    }

    /**
     * The XSI account of the current login (empty without one, e.g. for a live meeting).
     */
    public static XsiSettings createXsiSettings() throws Exception {
        XsiRequestManager manager = CallController.getInstance().getXsiRequestManager();
        if (manager == null) {
            // Without a request manager the settings are empty strings with token type -1.
            return new XsiSettings("", "", "", "", -1);
        }
        return new XsiSettings(manager.getUsername(), manager.getPassword(), manager.getDomain(), manager.getActionsPath(),
                manager.getTokenType());
    }

    public void clearXsiCallLogic() {
        // Detached first so that phone state changes no longer start reads.
        phoneCallStateHandler.removeListener(phoneListener);
        synchronized (calls) {
            calls.clear();
        }
        // Set before stopTimer so an update racing with teardown cannot leave a new timer running:
        // startTimer checks the flag under the same lock that stopTimer takes.
        cleared = true;
        stopTimer();
        uiListener = null;
        communicationListener = null;
    }

    public void setUIListener(XsiCallEventsListener listener) {
        uiListener = listener;
    }

    public void removeUIListener() {
        uiListener = null;
    }

    public void setCommunicationEventsListener(CommunicationEventsListener listener) {
        communicationListener = listener;
    }

    /**
     * Clears only when the same instance is passed, unlike removeUIListener, which clears
     * unconditionally.
     */
    public void removeCommunicationEventsListener(CommunicationEventsListener listener) {
        if (communicationListener == listener) {
            communicationListener = null;
        }
    }

    /**
     * Call control is available exactly while a request manager is set.
     */
    public boolean isCallControlEnabled() {
        return CallController.getInstance().getXsiRequestManager() != null;
    }

    // ---- the calls ----

    /** The first call that is ringing (or, with ringing false, not ringing); active calls first. */
    private XsiCall first(boolean ringing) {
        // Example: with [Held A, Active B, Alerting C], first(false) returns B from the first loop
        // and first(true) returns C; without B, first(false) returns A.
        synchronized (calls) {
            for (XsiCall call : calls) {
                if (!ringing && call.isActive()) {
                    return call;
                }
            }
            for (XsiCall call : calls) {
                if (call.isAlerting() == ringing) {
                    return call;
                }
            }
        }
        return null;
    }

    /** The active call, else the first call that is not ringing. */
    public XsiCall getCurrentCall() {
        return first(false);
    }

    public XsiCall getBackgroundCall() {
        XsiCall current = getCurrentCall();
        synchronized (calls) {
            // Example: with [Held A, Active B, Alerting C] the current call is B and the
            // background call is A; ringing calls never count.
            for (XsiCall call : calls) {
                if (call != current && !call.isAlerting()) {
                    return call;
                }
            }
        }
        return null;
    }

    /** A call ringing while another call is up. */
    public XsiCall getWaitingCall() {
        // A ringing call alone, with no other call, is not a waiting call.
        return getCurrentCall() != null ? first(true) : null;
    }

    public boolean hasCall() {
        synchronized (calls) {
            return !calls.isEmpty();
        }
    }

    public boolean hasBackgroundCall() {
        return getBackgroundCall() != null;
    }

    public boolean hasConference() {
        XsiCall current = getCurrentCall();
        return current != null && current.isConference();
    }

    /**
     * Reads the line's calls again and tells the listeners.
     */
    public void refreshCalls() {
        XsiManager manager = client();
        // Without a client nothing is read, and the list keeps its old contents.
        if (manager == null) {
            return;
        }
        manager.getCalls(new IResultCallback() {
            @Override
            public void onRequestFinished(int code, Variant result, int xsiErrorCode, Map<String, String> headers) {
                Variant calls = result == null ? null : result.getSubValue("Calls");
                // A failed request, or a reply without a Calls node, leaves the list as it was.
                if (code == 0 && calls != null) {
                    update(calls.getSubValue("call*/", 4).getList());
                }
            }
        });
    }

    private void update(List<Variant> nodes) {
        // Both are taken before the list is replaced, so the transitions below compare the old
        // list with the new one.
        boolean hadWaiting = getWaitingCall() != null;
        boolean hadCalls = hasCall();
        synchronized (calls) {
            calls.clear();
            for (Variant node : nodes) {
                // Missing fields become empty strings through text, and a call counts as a
                // conference when its conferenceId is non-empty.
                calls.add(new XsiCall(text(node, "callId"), text(node, "remoteNumber"), text(node, "remoteName"),
                        text(node, "state"), !TextUtils.isEmpty(text(node, "conferenceId"))));
            }
        }
        XsiCall current = getCurrentCall();
        // Only an active current call keeps the timer running; a held or missing one stops it.
        if (current != null && current.isActive()) {
            startTimer();
        } else {
            stopTimer();
        }
        // Listeners are read once into locals, so a concurrent clear cannot null them between the
        // check and the call.
        XsiCallEventsListener ui = uiListener;
        if (ui != null) {
            // Example: a call was waiting before and none is waiting now, so
            // onWaitingCallTerminated comes before onCallsUpdated.
            if (hadWaiting && getWaitingCall() == null) {
                ui.onWaitingCallTerminated();
            }
            ui.onCallsUpdated(current, getBackgroundCall());
        }
        CommunicationEventsListener listener = communicationListener;
        if (listener != null) {
            // onCallEnded fires only on the step from some calls to none; a list that was already
            // empty and stays empty still reports onCallsUpdated.
            if (hadCalls && !hasCall()) {
                listener.onCallEnded();
            } else {
                listener.onCallsUpdated();
            }
        }
    }

    private static String text(Variant node, String name) {
        Variant value = node.getSubValue(name);
        // Absent sub-values read as the empty string.
        return value == null ? "" : value.getString();
    }

    private synchronized void startTimer() {
        // One timer at a time, and none after clear.
        if (timer == null && !cleared) {
            timer = new Timer();
            // First tick without delay, then one every 1000 ms; each tick reads uiListener again,
            // so a listener set later still gets the time.
            timer.schedule(new CallTimerTask(new CallTimerListener() {
                @Override
                public void onTimeChanged(String time) {
                    XsiCallEventsListener ui = uiListener;
                    if (ui != null) {
                        ui.onTimeChanged(time);
                    }
                }
            }), 0, 1000);
        }
    }

    private synchronized void stopTimer() {
        if (timer != null) {
            // A cancelled Timer cannot be reused, so the field is dropped and startTimer builds a
            // new one.
            timer.cancel();
            timer = null;
        }
    }

    // ---- requests ----

    private XsiManager client() {
        try {
            return CallController.getInstance().getXsiManager();
        } catch (Exception e) {
            AppLog.logException(TAG, "no XSI client", e);
            return null;
        }
    }

    /** Each request is followed by a fresh read of the calls. */
    private final IResultCallback refreshAfter = new IResultCallback() {
        @Override
        public void onRequestFinished(int code, Variant result, int xsiErrorCode, Map<String, String> headers) {
            if (code != 0) {
                AppLog.logError(TAG, "XSI request failed: " + xsiErrorCode);
            }
            // Reads the calls even after a failure, so the list follows the server's real state.
            refreshCalls();
        }
    };

    public void startNewCall(Activity activity, String number) {
        XsiManager manager = client();
        if (manager != null) {
            manager.dial(number, refreshAfter);
        }
    }

    public void toggleHold() {
        XsiCall current = getCurrentCall();
        XsiManager manager = client();
        if (current == null || manager == null) {
            return;
        }
        // A held call gets a talk request; any other state gets a hold request.
        if (current.isHeld()) {
            manager.talk(current.getCallId(), refreshAfter);
        } else {
            manager.hold(current.getCallId(), refreshAfter);
        }
        XsiCallEventsListener ui = uiListener;
        if (ui != null) {
            // Called right after the request is sent, with the call object read before it, so its
            // state stays the old one until the refresh arrives.
            ui.onHoldStateChanged(current);
        }
    }

    /** The background call comes to the front; the current one is held. */
    public void swap(Activity activity) {
        XsiCall current = getCurrentCall();
        XsiCall background = getBackgroundCall();
        XsiManager manager = client();
        if (current != null && background != null && manager != null) {
            // Both requests are sent at once without waiting for each other, and each result
            // triggers its own refresh.
            manager.hold(current.getCallId(), refreshAfter);
            manager.talk(background.getCallId(), refreshAfter);
        }
    }

    public void merge(Activity activity) {
        XsiCall current = getCurrentCall();
        XsiCall background = getBackgroundCall();
        XsiManager manager = client();
        if (current != null && background != null && manager != null) {
            manager.conference(new String[] {current.getCallId(), background.getCallId()}, refreshAfter);
        }
    }

    /** A further party for the conference: the number comes back through onNumberChosen. */
    public void addParticipant(Activity activity) {
        CallController.getInstance().requestXsiConference();
    }

    public void startTransferToBackgroundCall(Activity activity) {
        XsiCall current = getCurrentCall();
        XsiCall background = getBackgroundCall();
        XsiManager manager = client();
        if (current != null && background != null && manager != null) {
            manager.consultTransfer(current.getCallId(), background.getCallId(), refreshAfter);
        }
    }

    public void startDirectTransfer(Activity activity, String number) {
        XsiCall current = getCurrentCall();
        XsiManager manager = client();
        if (current != null && manager != null) {
            manager.blindTransfer(current.getCallId(), number, refreshAfter);
        }
    }

    /**
     * Ends the current call, a conference with all its calls; with none left, the call screen is
     * told the calls ended.
     */
    public void endCall(Activity activity) {
        XsiCall current = getCurrentCall();
        XsiManager manager = client();
        if (current != null && manager != null) {
            List<XsiCall> ended = new ArrayList<>();
            synchronized (calls) {
                for (XsiCall call : calls) {
                    // Example: with [Active conference A, Held conference B, Held C] and A
                    // current, A and B are released and C stays.
                    if (call == current || (current.isConference() && call.isConference())) {
                        ended.add(call);
                    }
                }
            }
            for (XsiCall call : ended) {
                manager.release(call.getCallId(), refreshAfter);
            }
        } else if (communicationListener != null) {
            // With no current call or no client, nothing is released and the communication
            // listener hears onCallEnded at once.
            communicationListener.onCallEnded();
        }
    }

    /** The current call is held and the ringing one answered. */
    public void acceptWaitingCall(Activity activity, String callId) {
        XsiCall current = getCurrentCall();
        XsiManager manager = client();
        if (manager == null) {
            return;
        }
        if (current != null) {
            // The hold is sent before the answer; callId is not checked against the list.
            manager.hold(current.getCallId(), refreshAfter);
        }
        manager.answer(callId, refreshAfter);
    }

    public void declineIncomingCall(String callId) {
        XsiManager manager = client();
        if (manager != null) {
            manager.release(callId, refreshAfter);
        }
    }
}
