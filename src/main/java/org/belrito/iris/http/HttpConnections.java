package org.belrito.iris.http;

import okhttp3.Dispatcher;

/**
 * The one dispatcher the app's HTTP clients share, so that signing out can cancel every request
 * still queued or running.
 */
public class HttpConnections {

    private static Dispatcher dispatcher = new Dispatcher();

    public static synchronized Dispatcher getDispatcher() {
        return dispatcher;
    }

    public static synchronized void cancelAll() {
        dispatcher.cancelAll();
    }

    /** Clients built from now on get a fresh dispatcher. */
    public static synchronized void reset() {
        dispatcher = new Dispatcher();
    }
}
