package com.belrito.android.xsilibrary.core;

/**
 * Names one call log entry to delete: its id, type (0 placed, 1 received, 2 missed) and time.
 */
public class DeleteCallLogRequest {
    private String callLogId;
    private int callType;
    private long callTime;

    public String getCallLogId() {
        return callLogId;
    }

    public void setCallLogId(String callLogId) {
        this.callLogId = callLogId;
    }

    public int getCallType() {
        return callType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public void setCallTime(long callTime) {
        this.callTime = callTime;
    }
}
