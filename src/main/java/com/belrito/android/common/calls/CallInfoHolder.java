package com.belrito.android.common.calls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The calls by id, in the order they were added. Callers synchronize.
 */
public class CallInfoHolder {

    private final LinkedHashMap<Integer, Call> calls = new LinkedHashMap<>();

    public void addCall(Call call) {
        calls.put(call.getId(), call);
    }

    public Call getCall(int callId) {
        return calls.get(callId);
    }

    public void removeCall(int callId) {
        calls.remove(callId);
    }

    /**
     * A copy, so callers may change the calls while going through it.
     */
    public ArrayList<Call> getCallsList() {
        return new ArrayList<>(calls.values());
    }

    public HashMap<Integer, Call> getCallsMap() {
        return new HashMap<>(calls);
    }
}
