package org.belrito.iris.http;

/**
 * Told when requests move to another server (the next DNS SRV record) after a failure.
 */
public interface BaseUrlListener {

    void onBaseUrlChanged(String baseUrl);
}
