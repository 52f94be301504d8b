package org.belrito.iris.listener;

/**
 * Called by a contact dialog when it is done.
 */
public interface ContactSearchListener {

    /**
     * Implementers that only hold the type need not override it.
     */
    default void onComplete() {
    }
}
