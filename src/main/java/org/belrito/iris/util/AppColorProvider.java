/*
 * Each override looks up one app colour resource with ColorUtils against the context passed in, so
 * no colour is cached.
 */
package org.belrito.iris.util;

import android.content.Context;

import com.belrito.android.theme.ColorProvider;

import ca.bell.btcmobile.R;

/**
 * Gives the calling module's screens the app's colours.
 */
public class AppColorProvider extends ColorProvider {

    @Override
    public int primaryButtonColor(Context context) {
        return ColorUtils.getColor(context, R.color.PrimaryButton);
    }

    @Override
    public int primarySeparatorColor(Context context) {
        return ColorUtils.getColor(context, R.color.Separators);
    }

    @Override
    public int menuCellSelectedColor(Context context) {
        // Selected menu cells in the calling module use the app's own cell-selection background.
        return ColorUtils.getColor(context, R.color.CellSelectedBackground);
    }

    @Override
    public int symbolicGrayColor(Context context) {
        return ColorUtils.getColor(context, R.color.SymbolicGray);
    }
}
