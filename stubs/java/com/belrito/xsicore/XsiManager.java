package com.belrito.xsicore;

import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the VoIP engine SDK's native XSI client, as far as the app uses it: push
 * notification registrations and the calls on the user's line (call control), kept in memory per
 * user, and logout. Results come back on a new thread, as from the network. A call is a node
 * "call" with callId, remoteNumber, remoteName, state (Alerting, Active, Held) and conferenceId.
 */
public class XsiManager {

    /**
     * One push token and the events it is registered for.
     */
    public static class PushNotificationToken {
        public String m_name;
        public List<String> m_notificationEvents;
    }

    private static final Map<String, List<PushNotificationToken>> REGISTRATIONS =
            Collections.synchronizedMap(new HashMap<String, List<PushNotificationToken>>());

    private static final Map<String, List<Variant>> LINES = new HashMap<>();
    private static int nextCallId = 1;

    private final XsiSettings settings;
    private boolean released;

    public XsiManager(XsiSettings settings) {
        if (settings == null || !settings.hasUser()) {
            throw new IllegalArgumentException("XSI settings without a user");
        }
        this.settings = settings;
    }

    public static void debugHelper() {
        // no native debug hooks in the stand-in
    }

    public void newPushNotificationRegistration(String appName, String appVersion, String deviceId, String platform,
            String osVersion, PushNotificationToken[] tokens, IResultCallback callback) {
        boolean valid = !released && deviceId != null && tokens != null && tokens.length > 0;
        if (valid) {
            List<PushNotificationToken> list = new ArrayList<>();
            Collections.addAll(list, tokens);
            REGISTRATIONS.put(settings.userName + "/" + deviceId, list);
        }
        finish(callback, valid ? 0 : 1, valid ? deviceId : "invalid registration");
    }

    public void deletePushNotificationRegistration(String registrationId, String token, IResultCallback callback) {
        boolean found = !released && REGISTRATIONS.remove(settings.userName + "/" + registrationId) != null;
        finish(callback, found ? 0 : 1, found ? registrationId : "no such registration");
    }

    private List<Variant> line() {
        List<Variant> calls = LINES.get(settings.userName);
        if (calls == null) {
            calls = new ArrayList<>();
            LINES.put(settings.userName, calls);
        }
        return calls;
    }

    private Variant find(String callId) {
        for (Variant call : line()) {
            if (call.getSubValue("callId").getString().equals(callId)) {
                return call;
            }
        }
        return null;
    }

    private static Variant call(String id, String number, String name, String state, String conferenceId) {
        return new Variant("call", null).add(new Variant("callId", id)).add(new Variant("remoteNumber", number))
                .add(new Variant("remoteName", name)).add(new Variant("state", state))
                .add(new Variant("conferenceId", conferenceId));
    }

    /**
     * A call reaches the user's line from another party (as the server would see it ring).
     */
    public static synchronized String ringIn(String userName, String number, String name) {
        String id = "callhalf-" + nextCallId++;
        List<Variant> calls = LINES.get(userName);
        if (calls == null) {
            calls = new ArrayList<>();
            LINES.put(userName, calls);
        }
        calls.add(call(id, number, name, "Alerting", ""));
        return id;
    }

    /** The calls as a document: Calls, with a "call" node each. */
    public void getCalls(IResultCallback callback) {
        Variant calls = new Variant("Calls", null);
        synchronized (XsiManager.class) {
            for (Variant call : line()) {
                calls.add(call);
            }
        }
        finish(callback, 0, new Variant(null, null).add(calls));
    }

    /**
     * Brings the user's calls at other locations to this device; false when there is none.
     */
    public boolean callRetrieve(String location, String number, IResultCallback callback) {
        boolean found;
        synchronized (XsiManager.class) {
            found = !line().isEmpty();
        }
        finish(callback, found ? 0 : 1, found ? new Variant(location) : new Variant(null, null)
                .add(new Variant("ErrorInfo", null).add(new Variant("errorCode", "111011"))));
        return found;
    }

    public void dial(String number, IResultCallback callback) {
        String id;
        synchronized (XsiManager.class) {
            id = "callhalf-" + nextCallId++;
            line().add(call(id, number, "", "Active", ""));
        }
        finish(callback, 0, new Variant(id));
    }

    public void answer(String callId, IResultCallback callback) {
        setState(callId, "Active", callback);
    }

    public void hold(String callId, IResultCallback callback) {
        setState(callId, "Held", callback);
    }

    public void talk(String callId, IResultCallback callback) {
        setState(callId, "Active", callback);
    }

    private void setState(String callId, String state, IResultCallback callback) {
        Variant call;
        synchronized (XsiManager.class) {
            call = find(callId);
            if (call != null) {
                line().set(line().indexOf(call), call(callId, call.getSubValue("remoteNumber").getString(),
                        call.getSubValue("remoteName").getString(), state, call.getSubValue("conferenceId").getString()));
            }
        }
        finish(callback, call == null ? 1 : 0, new Variant(callId));
    }

    public void release(String callId, IResultCallback callback) {
        boolean found;
        synchronized (XsiManager.class) {
            Variant call = find(callId);
            found = call != null && line().remove(call);
        }
        finish(callback, found ? 0 : 1, new Variant(callId));
    }

    /** The call goes to the number; it leaves the user's line. */
    public void blindTransfer(String callId, String number, IResultCallback callback) {
        release(callId, callback);
    }

    /** The two parties are joined; both calls leave the user's line. */
    public void consultTransfer(String callId, String otherCallId, IResultCallback callback) {
        boolean found;
        synchronized (XsiManager.class) {
            Variant first = find(callId);
            Variant second = find(otherCallId);
            found = first != null && second != null && first != second;
            if (found) {
                line().remove(first);
                line().remove(second);
            }
        }
        finish(callback, found ? 0 : 1, new Variant(callId));
    }

    public void conference(String[] callIds, IResultCallback callback) {
        boolean found = true;
        synchronized (XsiManager.class) {
            for (String callId : callIds) {
                Variant call = find(callId);
                found &= call != null;
                if (call != null) {
                    line().set(line().indexOf(call), call(callId, call.getSubValue("remoteNumber").getString(),
                            call.getSubValue("remoteName").getString(), "Active", "conference-" + callIds[0]));
                }
            }
        }
        finish(callback, found ? 0 : 1, new Variant(callIds[0]));
    }

    public void jLogout(IResultCallback callback) {
        finish(callback, released ? 1 : 0, settings.userName);
    }

    public void release() {
        released = true;
    }

    private static void finish(IResultCallback callback, int code, String result) {
        finish(callback, code, new Variant(result));
    }

    private static void finish(final IResultCallback callback, final int code, final Variant result) {
        new Thread("XsiManagerResult") {
            @Override
            public void run() {
                callback.onRequestFinished(code, result, code == 0 ? 200 : 404, new HashMap<String, String>());
            }
        }.start();
    }
}
