/*
 * Mutable holder of call ids; callers add to the returned list.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;
import java.util.List;

public class CallList {
    private final List<String> callIds = new ArrayList<>();

    public List<String> getCallIds() {
        return callIds;
    }
}
