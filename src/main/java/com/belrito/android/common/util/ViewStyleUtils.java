/*
 * Colours a view tree from the host's ThemeProvider: the root gets the surface colour as its
 * background, and every TextView inside it gets the secondary text colour. With no provider,
 * nothing changes.
 */
package com.belrito.android.common.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrito.android.common.feature.CommonConfig;
import com.belrito.android.common.theme.ThemeProvider;

/**
 * Gives a list row the host app's colours: its background and the text of its text views.
 */
public final class ViewStyleUtils {

    private ViewStyleUtils() {
    }

    public static void applyStyle(Context context, View view) {
        ThemeProvider theme = CommonConfig.getInstance().getThemeProvider();
        if (theme == null) {
            return;
        }
        view.setBackgroundColor(theme.getSurfaceColor(context));
        applyTextColor(view, theme.getSecondaryTextColor(context));
    }

    private static void applyTextColor(View view, int color) {
        // Checked before ViewGroup, and subclasses such as Button and EditText count as text
        // views. Only the root's background changes, not its children's.
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTextColor(group.getChildAt(i), color);
            }
        }
    }
}
