/*
 * Resolves the call UI's theme colors from color resources through ContextCompat, which reads them
 * for the given context. The public methods can be called from outside the package. Each
 * package-private one is used by StateDrawables to build backgrounds. The three documented
 * accessors read no resource of their own and return an existing color, so changing the button or
 * overlay resource changes them too.
 */
package com.belrito.android.theme;

import android.content.Context;

import androidx.core.content.ContextCompat;

import org.belrito.calls.ui.R;

public class ColorProvider {

    public int primaryButtonColor(Context context) {
        return ContextCompat.getColor(context, R.color.CallPrimaryButton);
    }

    public int primarySeparatorColor(Context context) {
        return ContextCompat.getColor(context, R.color.CallPrimarySeparator);
    }

    public int menuCellSelectedColor(Context context) {
        return ContextCompat.getColor(context, R.color.CallMenuCellSelected);
    }

    public int secondaryBackgroundColor(Context context) {
        return ContextCompat.getColor(context, R.color.CallSecondaryBackground);
    }

    public int symbolicGrayColor(Context context) {
        return ContextCompat.getColor(context, R.color.CallSymbolicGray);
    }

    /**
     * Dialog button text.
     */
    public int getAccentColor(Context context) {
        // Returns the primary button color rather than a separate resource.
        return primaryButtonColor(context);
    }

    /**
     * Tint of the group and conference avatars.
     */
    public int getColor(Context context) {
        // Same primary button color as getAccentColor, so both follow the one resource.
        return primaryButtonColor(context);
    }

    /**
     * Behind the hold label over the video.
     */
    public int getHoldLabelBackgroundColor(Context context) {
        // Shares the overlay resource that StateDrawables uses for idle overlay backgrounds and
        // disabled tinted ones.
        return transparentOverlayColor(context);
    }

    int contentBackgroundColor(Context context) {
        return ContextCompat.getColor(context, R.color.CallContentBackground);
    }

    int separatorsColor(Context context) {
        return ContextCompat.getColor(context, R.color.CallSeparators);
    }

    int transparentWhiteOverlayColor(Context context) {
        return ContextCompat.getColor(context, R.color.call_transparent_white_overlay);
    }

    int transparentOverlayColor(Context context) {
        return ContextCompat.getColor(context, R.color.call_transparent_overlay);
    }

    int transparentColor(Context context) {
        // Read from the platform's resources rather than the app's R.
        return ContextCompat.getColor(context, android.R.color.transparent);
    }

    int black10PercentColor(Context context) {
        return ContextCompat.getColor(context, R.color.call_10_percent_black);
    }

    int black25PercentColor(Context context) {
        return ContextCompat.getColor(context, R.color.call_25_percent_black);
    }
}
