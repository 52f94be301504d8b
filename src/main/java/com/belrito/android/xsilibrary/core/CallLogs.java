/*
 * Mutable holder of entries; callers add to the returned list.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class CallLogs {
    private final ArrayList<CallLogInfo> callLogs = new ArrayList<>();

    public ArrayList<CallLogInfo> getCallLogs() {
        return callLogs;
    }
}
