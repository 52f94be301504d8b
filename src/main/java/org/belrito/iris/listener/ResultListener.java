package org.belrito.iris.listener;

/**
 * Gets the outcome of a call action.
 */
public interface ResultListener {

    /**
     * @param action the action code
     * @param resultFlag the flag the action was started with
     * @param message null on success, else the error or status text
     */
    void onResult(int action, boolean resultFlag, String message);
}
