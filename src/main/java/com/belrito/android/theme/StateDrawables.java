/*
 * Builds state-dependent backgrounds and text colors for call UI views from the shared
 * ColorProvider, making new drawable objects on each call. A StateListDrawable uses the first
 * entry, in the order added, whose state set fits the view's current states. So a wildcard entry
 * must come last, and earlier entries shadow later ones. The public builders choose colors and
 * pass them to private helpers. These make rectangular GradientDrawable shapes, plain, rounded or
 * stroked, and two-layer drawables whose top layer is inset at the bottom to leave a thin edge
 * line.
 */
package com.belrito.android.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import com.belrito.android.common.calls.controller.CallController;

import org.belrito.calls.ui.R;

public class StateDrawables {

    /**
     * Focused and pressed both show the primary button color; the content background shows in
     * every other state.
     */
    public static StateListDrawable buttonDrawable(Context context) {
        ColorProvider colorProvider = CallController.getInstance().getColorProvider();
        return buildStateDrawable(context, colorProvider.primaryButtonColor(context),
                colorProvider.primaryButtonColor(context), colorProvider.contentBackgroundColor(context));
    }

    /**
     * Same pattern as buttonDrawable, but the idle state uses the overlay color.
     */
    public static StateListDrawable overlayDrawable(Context context) {
        ColorProvider colorProvider = CallController.getInstance().getColorProvider();
        return buildStateDrawable(context, colorProvider.primaryButtonColor(context),
                colorProvider.primaryButtonColor(context), colorProvider.transparentOverlayColor(context));
    }

    public static StateListDrawable transparentDrawable(Context context) {
        ColorProvider colorProvider = CallController.getInstance().getColorProvider();
        return buildStateDrawable(context, colorProvider.primaryButtonColor(context),
                colorProvider.primaryButtonColor(context), colorProvider.transparentColor(context));
    }

    public static StateListDrawable black10PercentDrawable(Context context) {
        ColorProvider colorProvider = CallController.getInstance().getColorProvider();
        // Goes from the 10 percent to the 25 percent black resource while focused or pressed.
        return buildStateDrawable(context, colorProvider.black25PercentColor(context),
                colorProvider.black25PercentColor(context), colorProvider.black10PercentColor(context));
    }

    public static StateListDrawable layeredDrawable(Context context) {
        ColorProvider colorProvider = CallController.getInstance().getColorProvider();
        Drawable[] items = new Drawable[]{
                new ColorDrawable(colorProvider.primaryButtonColor(context)),
                new ColorDrawable(colorProvider.transparentWhiteOverlayColor(context))
        };
        // LayerDrawable draws its items in array order, so the white overlay is painted on top of
        // the button color.
        LayerDrawable pressedLayerDrawable = new LayerDrawable(items);
        StateListDrawable drawable = new StateListDrawable();
        // A disabled, selected view gets the overlaid color; this entry must come before the plain
        // selected entry, which would otherwise match it first.
        drawable.addState(new int[]{-android.R.attr.state_enabled, android.R.attr.state_selected}, pressedLayerDrawable);
        drawable.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(colorProvider.primaryButtonColor(context)));
        drawable.addState(new int[]{-android.R.attr.state_enabled, android.R.attr.state_enabled}, new ColorDrawable(colorProvider.transparentColor(context)));
        // Unselected views are transparent whether enabled or not.
        drawable.addState(new int[]{-android.R.attr.state_selected}, new ColorDrawable(colorProvider.transparentColor(context)));
        return drawable;
    }

    public static StateListDrawable tintedDrawable(Context context) {
        ColorProvider colorProvider = CallController.getInstance().getColorProvider();
        StateListDrawable drawable = new StateListDrawable();
        // Disabled views show the overlay color; the wildcard after it gives every enabled view
        // the primary color.
        drawable.addState(new int[]{-android.R.attr.state_enabled}, solidDrawable(colorProvider.transparentOverlayColor(context)));
        drawable.addState(StateSet.WILD_CARD, solidDrawable(colorProvider.primaryButtonColor(context)));
        return drawable;
    }

    public static StateListDrawable menuCellDrawable(Context context) {
        ColorProvider colorProvider = CallController.getInstance().getColorProvider();
        StateListDrawable drawable = new StateListDrawable();
        // Selected, pressed or focused on an enabled cell gives the highlight; a disabled cell
        // always falls through to transparent.
        drawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_selected}, new ColorDrawable(colorProvider.menuCellSelectedColor(context)));
        drawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, new ColorDrawable(colorProvider.menuCellSelectedColor(context)));
        drawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused}, new ColorDrawable(colorProvider.menuCellSelectedColor(context)));
        drawable.addState(StateSet.WILD_CARD, new ColorDrawable(colorProvider.transparentColor(context)));
        return drawable;
    }

    private static StateListDrawable buildStateDrawable(Context context, int selected, int pressed, int normal) {
        StateListDrawable drawable = new StateListDrawable();
        // Focused is checked before pressed, so a view that is both takes the selected argument;
        // every caller in this class passes the same color for the two.
        drawable.addState(new int[]{android.R.attr.state_focused}, solidDrawable(selected));
        drawable.addState(new int[]{android.R.attr.state_pressed}, solidDrawable(pressed));
        // WILD_CARD matches any state set, so it must stay last or it would hide the entries above
        // it.
        drawable.addState(StateSet.WILD_CARD, solidDrawable(normal));
        return drawable;
    }

    private static GradientDrawable solidDrawable(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(color);
        return shape;
    }

    public static StateListDrawable roundedDrawable(Context context) {
        ColorProvider colorProvider = CallController.getInstance().getColorProvider();
        // getDimension already returns pixels as a float, and that value goes to setCornerRadius
        // unchanged.
        return buildCornerStateDrawable(colorProvider.primaryButtonColor(context),
                colorProvider.primaryButtonColor(context), colorProvider.transparentColor(context),
                context.getResources().getDimension(R.dimen.viewOffsetSmallPlus));
    }

    private static StateListDrawable buildCornerStateDrawable(int selected, int pressed, int normal, float radiusDp) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_focused}, roundedSolidDrawable(selected, radiusDp));
        drawable.addState(new int[]{android.R.attr.state_pressed}, roundedSolidDrawable(pressed, radiusDp));
        drawable.addState(StateSet.WILD_CARD, roundedSolidDrawable(normal, radiusDp));
        return drawable;
    }

    private static GradientDrawable roundedSolidDrawable(int color, float radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(color);
        shape.setCornerRadius(radiusDp);
        return shape;
    }

    private static GradientDrawable strokedDrawable(Context context, int solid, int stroke, int px) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(solid);
        // px is a dimension resource id; getDimensionPixelOffset turns it into a whole-pixel
        // stroke width, drawn in the stroke color around the solid fill.
        shape.setStroke(context.getResources().getDimensionPixelOffset(px), stroke);
        return shape;
    }

    public static ColorStateList textColors(Context context) {
        ColorProvider colorProvider = CallController.getInstance().getColorProvider();
        return buildColorStateList(colorProvider.symbolicGrayColor(context), colorProvider.primaryButtonColor(context));
    }

    private static ColorStateList buildColorStateList(int disabled, int enabled) {
        // ColorStateList also takes the first matching row, and the empty set matches any state,
        // so it must follow the disabled row.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled},  // disabled
                new int[]{}  // enabled
        };
        int[] colors = new int[]{
                disabled,
                enabled
        };
        return new ColorStateList(states, colors);
    }

    public static LayerDrawable insetLayerDrawable(Context context) {
        ColorProvider colorProvider = CallController.getInstance().getColorProvider();
        Drawable border = new ColorDrawable(colorProvider.primarySeparatorColor(context));
        Drawable fill = new ColorDrawable(colorProvider.contentBackgroundColor(context));
        // Layer 0 is the separator color and layer 1 the content fill drawn over it.
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{border, fill});
        int inset = context.getResources().getDimensionPixelOffset(R.dimen.viewOffsetMicro);
        // Insetting only the bottom of the fill by viewOffsetMicro pixels leaves that strip of the
        // separator layer visible as a bottom border line of that height.
        layerDrawable.setLayerInset(1, 0, 0, 0, inset);
        return layerDrawable;
    }

    public static StateListDrawable focusDrawable(Context context) {
        ColorProvider colorProvider = CallController.getInstance().getColorProvider();
        StateListDrawable drawable = new StateListDrawable();
        // Focused views get a primary-colored stroke of viewOffsetNano width; unfocused ones get
        // the separator stroke of viewOffsetPico width.
        drawable.addState(new int[]{android.R.attr.state_focused}, buildLayeredDrawable(context,
                colorProvider.contentBackgroundColor(context), colorProvider.primaryButtonColor(context), R.dimen.viewOffsetNano));
        drawable.addState(new int[]{-android.R.attr.state_focused}, buildLayeredDrawable(context,
                colorProvider.contentBackgroundColor(context), colorProvider.separatorsColor(context), R.dimen.viewOffsetPico));
        drawable.addState(new int[]{android.R.attr.state_pressed}, buildLayeredDrawable(context,
                colorProvider.contentBackgroundColor(context), colorProvider.primaryButtonColor(context), R.dimen.viewOffsetNano));
        drawable.addState(new int[]{android.R.attr.enabled}, buildLayeredDrawable(context,
                colorProvider.contentBackgroundColor(context), colorProvider.separatorsColor(context), R.dimen.viewOffsetPico));
        drawable.addState(new int[]{-android.R.attr.enabled}, buildLayeredDrawable(context,
                colorProvider.contentBackgroundColor(context), colorProvider.separatorsColor(context), R.dimen.viewOffsetPico));
        return drawable;
    }

    private static LayerDrawable buildLayeredDrawable(Context context, int fill, int border, int px) {
        // The border layer is a rectangle filled with the same fill color and stroked at the width
        // resolved from px.
        GradientDrawable borderDrawable = strokedDrawable(context, fill, border, px);
        GradientDrawable fillDrawable = solidDrawable(fill);
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{borderDrawable, fillDrawable});
        int inset = context.getResources().getDimensionPixelOffset(R.dimen.viewOffsetSmallish);
        // The fill covers the stroked shape except a bottom strip of viewOffsetSmallish pixels, so
        // the stroke shows only along the bottom edge and the lowest part of each side.
        layerDrawable.setLayerInset(1, 0, 0, 0, inset);
        return layerDrawable;
    }
}
