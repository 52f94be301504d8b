package org.belrito.iris.http;

/**
 * Told the outcome of a change sent to the server, as a status code.
 */
public interface HttpResponseListener {

    void onStatusChanged(int status);
}
