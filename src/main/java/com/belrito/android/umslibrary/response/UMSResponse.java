package com.belrito.android.umslibrary.response;

/**
 * Base of the server's answers: a status with a code and a message. Codes starting with "0" are
 * successes; any other code is an error.
 */
public class UMSResponse {

    private Status status;

    public Status getStatus() {
        return status;
    }

    public boolean isErrorResponse() {
        return status != null && status.getCode() != null && !status.getCode().startsWith("0");
    }

    public static class Status {

        private String code;
        private String message;
        private long latestTime;

        public String getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        /** Server time of the newest change in a message list; the next fetch starts there. */
        public long getLatestTime() {
            return latestTime;
        }
    }
}
