/*
 * Applies the host app's ThemeProvider colours to buttons and progress bars. When CommonConfig
 * holds no provider, or the view is null, each method leaves the view untouched.
 */
package com.belrito.android.common.style;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.Button;
import android.widget.ProgressBar;

import com.belrito.android.common.feature.CommonConfig;
import com.belrito.android.common.theme.ThemeProvider;

/**
 * Gives views the host app's brand colours (when it set a ThemeProvider).
 */
public final class ViewStyler {

    private ViewStyler() {
    }

    public static void styleButton(Context context, Button button) {
        ThemeProvider theme = CommonConfig.getInstance().getThemeProvider();
        if (theme != null && button != null) {
            // The colour is applied as a tint over the button's own background drawable, so its
            // shape stays; the text takes the reverse colour so it reads against that tint.
            button.setBackgroundTintList(ColorStateList.valueOf(theme.getPrimaryButtonColor(context)));
            button.setTextColor(theme.getPrimaryButtonReverseColor(context));
        }
    }

    public static void styleProgressBar(Context context, ProgressBar progressBar) {
        ThemeProvider theme = CommonConfig.getInstance().getThemeProvider();
        if (theme != null && progressBar != null) {
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(theme.getAccentColor(context)));
        }
    }
}
