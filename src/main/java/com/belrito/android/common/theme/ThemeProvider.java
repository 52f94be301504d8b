package com.belrito.android.common.theme;

import android.content.Context;

/**
 * The host app's brand colours for the module's screens.
 */
public interface ThemeProvider {

    int getPrimaryButtonColor(Context context);

    int getPrimaryButtonReverseColor(Context context);

    int getAccentColor(Context context);

    int getBackgroundColor(Context context);

    int getSecondaryTextColor(Context context);

    int getSurfaceColor(Context context);
}
