package org.belrito.iris.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.util.AppLog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import ca.bell.btcmobile.R;

/**
 * The app's colours, kept in a cache that is dropped when a new branding is applied, the branding
 * from the UCaaS server (stored under KEY_DYNAMIC_BRANDING as JSON) and the helpers that paint
 * views with them.
 */
public class ColorUtils {
    private static final SparseIntArray colorCache = new SparseIntArray();
    static DynamicBrandingResponse dynamicBranding;

    private static final int[][] STATES = new int[][] {
            new int[] {android.R.attr.state_pressed},
            new int[] {android.R.attr.state_selected},
            new int[] {android.R.attr.state_checked},
            new int[] {android.R.attr.state_activated},
            new int[] {}
    };

    public static int getColor(Context context, int colorRes) {
        synchronized (colorCache) {
            int index = colorCache.indexOfKey(colorRes);
            if (index >= 0) {
                return colorCache.valueAt(index);
            }
            int color = ContextCompat.getColor(context, colorRes);
            colorCache.put(colorRes, color);
            return color;
        }
    }

    public static int getColorValue(Context context, int colorRes) {
        return getColor(context, colorRes);
    }

    public static int resolveColor(Context context, int colorRes) {
        return getColor(context, colorRes);
    }

    public static int getSelectedBackgroundColor(Context context) {
        return getColor(context, R.color.CellSelectedBackground);
    }

    /**
     * Enabled text in the button colour, disabled text dimmed.
     */
    public static ColorStateList getTextColor(Context context) {
        return new ColorStateList(new int[][] {new int[] {-android.R.attr.state_enabled}, new int[] {}},
                new int[] {getColor(context, R.color.DimmedText), getColor(context, R.color.PrimaryButton)});
    }

    /**
     * color with its red, green and blue scaled by factor, e.g. 0.85 for a pressed shade.
     */
    public static int darken(int color, float factor) {
        return Color.argb(Color.alpha(color), Math.round(Color.red(color) * factor),
                Math.round(Color.green(color) * factor), Math.round(Color.blue(color) * factor));
    }

    /**
     * A selected row in the selected-cell colour; other rows show the row's own background.
     */
    public static Drawable getSelectorDrawable(Context context) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(getColor(context, R.color.CellSelectedBackground)));
        drawable.addState(new int[] {android.R.attr.state_selected}, new ColorDrawable(getColor(context, R.color.CellSelectedBackground)));
        drawable.addState(new int[] {}, new ColorDrawable(getColor(context, R.color.transparent)));
        return drawable;
    }

    /**
     * Tints a state drawable: pressed, selected, checked or activated in activeRes, else normalRes.
     */
    public static void applyStateTint(Context context, Drawable drawable, int activeRes, int normalRes) {
        int active = getColor(context, activeRes);
        DrawableCompat.setTintList(DrawableCompat.wrap(drawable), new ColorStateList(STATES,
                new int[] {active, active, active, active, getColor(context, normalRes)}));
    }

    public static void tintStateDrawable(Context context, Drawable drawable, int activeRes, int normalRes) {
        applyStateTint(context, drawable, activeRes, normalRes);
    }

    public static void applySelectorColors(Context context, Drawable selector, int selectedRes, int normalRes) {
        applyStateTint(context, selector, selectedRes, normalRes);
    }

    public static void tintBackground(Context context, View view, int colorRes) {
        Drawable background = view.getBackground();
        if (background != null) {
            background = DrawableCompat.wrap(background.mutate());
            DrawableCompat.setTint(background, getColor(context, colorRes));
            view.setBackground(background);
        }
    }

    /**
     * Tints the view's background shape, or fills the view when it has none.
     */
    public static void applyBackgroundColor(Context context, View view, int colorRes) {
        if (view.getBackground() != null) {
            tintBackground(context, view, colorRes);
        } else {
            view.setBackgroundColor(getColor(context, colorRes));
        }
    }

    public static void tintIcon(ImageView imageView, int colorRes) {
        Utils.tintImage(imageView, colorRes);
    }

    /**
     * The switch in color when on; off it keeps grey tones.
     */
    public static void tintSwitch(SwitchCompat switchView, int color) {
        int[][] states = new int[][] {new int[] {android.R.attr.state_checked}, new int[] {}};
        DrawableCompat.setTintList(DrawableCompat.wrap(switchView.getThumbDrawable()),
                new ColorStateList(states, new int[] {color, Color.LTGRAY}));
        DrawableCompat.setTintList(DrawableCompat.wrap(switchView.getTrackDrawable()),
                new ColorStateList(states, new int[] {Color.argb(0x80, Color.red(color), Color.green(color), Color.blue(color)), Color.GRAY}));
    }

    public static void applySwitchColor(SwitchCompat switchView, int color) {
        tintSwitch(switchView, color);
    }

    /**
     * A filled button: background in the button colour, text in its reverse.
     */
    public static void applyButtonStyle(Context context, Button button) {
        tintBackground(context, button, R.color.PrimaryButton);
        button.setTextColor(getColor(context, R.color.PrimaryButtonReverse));
    }

    public static String getStringResource(Context context, int stringRes) {
        return context.getString(stringRes);
    }

    public static String getBrandedString(Context context, int stringRes) {
        return context.getString(stringRes);
    }

    /**
     * The local text for a UCaaS error code (string "ucaas_error_<code>"), or null.
     */
    public static String getErrorMessage(Context context, String code) {
        if (TextUtils.isEmpty(code)) {
            return null;
        }
        int id = context.getResources().getIdentifier("ucaas_error_" + code.toLowerCase(), "string", context.getPackageName());
        return id != 0 ? context.getString(id) : null;
    }

    public static Drawable loadDrawable(int drawableRes) {
        return ContextCompat.getDrawable(Utils.getContext(), drawableRes);
    }

    public static void loadLogo(Context context, ImageView imageView, int drawableRes) {
        imageView.setImageDrawable(ContextCompat.getDrawable(context, drawableRes));
    }

    public static void loadBrandedImage(Context context, ImageView imageView, int drawableRes) {
        loadLogo(context, imageView, drawableRes);
    }

    /**
     * A dialog with the brand's logo and an OK button; onDone runs when it closes.
     */
    public static void showDialogWithLogo(Activity activity, Drawable logo, String message, int logoRes, final Runnable onDone) {
        new AlertDialog.Builder(activity)
                .setIcon(logo != null ? logo : ContextCompat.getDrawable(activity, logoRes))
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (onDone != null) {
                            onDone.run();
                        }
                    }
                })
                .show();
    }

    /**
     * The branding in use, or null before one is loaded or applied.
     */
    public static DynamicBrandingResponse getDynamicBranding() {
        return dynamicBranding;
    }

    /**
     * The branding stored under KEY_DYNAMIC_BRANDING, or null.
     */
    public static DynamicBrandingResponse getStoredBranding() {
        String json = PreferenceUtil.getString("KEY_DYNAMIC_BRANDING", null);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new Gson().fromJson(json, DynamicBrandingResponse.class);
        } catch (JsonSyntaxException e) {
            AppLog.logException("ColorUtils", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Takes the stored branding into use.
     */
    public static void loadBranding(Context context) {
        dynamicBranding = getStoredBranding();
        resetColors(context);
    }

    public static void clearBranding() {
        dynamicBranding = null;
        synchronized (colorCache) {
            colorCache.clear();
        }
    }

    /**
     * The XSI server of the branding, else the one the user entered.
     */
    public static String getServerUrl() {
        if (dynamicBranding != null && !TextUtils.isEmpty(dynamicBranding.getXsiEndpointUrl())) {
            return dynamicBranding.getXsiEndpointUrl();
        }
        return PreferenceUtil.getString("uServerAdd", "");
    }

    public static String getActionsPath() {
        if (dynamicBranding != null && !TextUtils.isEmpty(dynamicBranding.getXsiActionsPath())) {
            return dynamicBranding.getXsiActionsPath();
        }
        return PreferenceUtil.getString("uAction", "");
    }

    public static String getBrandingTitle() {
        return Utils.getContext().getString(R.string.app_name);
    }

    /**
     * The host of the branding's XSI server, or null without a branding.
     */
    public static String getBrandingSubtitle() {
        if (dynamicBranding == null || TextUtils.isEmpty(dynamicBranding.getXsiEndpointUrl())) {
            return null;
        }
        String url = dynamicBranding.getXsiEndpointUrl();
        String host = Uri.parse(url.contains("://") ? url : "https://" + url).getHost();
        return host != null ? host : url;
    }

    /**
     * Drops the cached colours, so the next lookups read the current resources.
     */
    public static void resetColors(Context context) {
        synchronized (colorCache) {
            colorCache.clear();
        }
    }

    public static void resetTheme(Context context) {
        resetColors(context);
    }

    public static void clearCache(Context context) {
        resetColors(context);
    }

    public static void loadColors(Context context) {
        resetColors(context);
    }

    public static void applyColors(Context context) {
        resetColors(context);
    }
}
