package org.belrito.iris.listener;

/**
 * Handed to the web-link screen for its search events.
 */
public interface SearchListener {
}
