package org.belrito.iris.adapter;

import android.view.View;

/**
 * Lets an adapter say which rows take clicks and which may be swiped.
 */
public interface ItemSelectionCallback {

    default boolean isSelectable(View view, int position) {
        return true;
    }

    default boolean canSwipe(View view, int position) {
        return false;
    }
}
