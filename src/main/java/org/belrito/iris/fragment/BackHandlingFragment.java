package org.belrito.iris.fragment;

/**
 * A dialog fragment that handles the Back key itself on tablets (BaseDialogFragment's key
 * listener asks it first).
 */
public interface BackHandlingFragment {

    /**
     * @return true when the press was used, so the dialog stays open
     */
    boolean consumeBackPress();
}
