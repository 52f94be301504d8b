/*
 * Builds and takes apart SIP address strings, assembles contact names for display, and offers
 * small Android view, resource and device helpers. The URI and name methods read the SIP domain
 * and the name-ordering settings from the CallController singleton, so it must be set up before
 * they run. formatDisplayName uses joinName alone, while formatDisplayNameOrdered passes
 * joinName's result to applyShortNameOrder as its fallback. getUserPart and stripUriParameters
 * call stripScheme first, so they accept addresses with or without a sip:, sips: or tel: prefix.
 */
package com.belrito.android.theme;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.prefs.UcConfiguration;
import com.belrito.android.xsilibrary.model.ChatContact;

public class ContactUtils {

    /**
     * A thread with no Looper gets null from myLooper, so it returns false.
     */
    static public boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }


    static public String toSipUri(String destination) {
        String domain = CallController.getInstance().getUCConfiguration().getSipDomain();
        if (TextUtils.isEmpty(destination)) {
            return destination;
        }

        // Check if it is already in sip format
        if (destination.startsWith("sip:")) {
            // Index 4 is the position right after "sip:". An '@' further on means a host is
            // already present. With no '@', indexOf gives -1, so the domain is appended.
            if(destination.indexOf("@") == 4) {
                return null;
            }
            else if (destination.indexOf("@") > 4){
                return destination;
            }else {
                destination += "@" + domain;
                return destination;
            }
        } else if (destination.startsWith("sips:")) {
            if(destination.indexOf("@") == 5) {
                return null;
            }
            else if (destination.indexOf("@") > 5){
                return destination;
            }else {
                destination += "@" + domain;
                return destination;
            }
        }
        // An '@' at index 0 skips this branch and is handled as a number.
        if (destination.indexOf("@") > 0) {
            return "sip:" + destination;
        }

        String number = PhoneNumberUtils.stripSeparators(destination);
        // If stripping leaves nothing, the raw string is kept so the URI still has a user part.
        if (TextUtils.isEmpty(number)) {
            return "sip:" + destination + "@" + domain;
        }
        return "sip:" + number + "@" + domain;
    }

    public static String getUserPart(String str) {
        str = stripScheme(str);
        int index = str.indexOf("@");
        if (index > 0) {
            return str.substring(0, index);
        }
        return str;
    }

    /**
     * "sip:alice@host;transport=tcp" gives "alice@host".
     */
    public static String stripUriParameters(String str) {
        str = stripScheme(str);
        int index = str.indexOf(";");
        if (index > 0) {
            return str.substring(0, index);
        }
        return str;
    }

    /**
     * Removes at most one scheme, and only at the start, so "tel:sip:x" gives "sip:x".
     */
    public static String stripScheme(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }

        if (str.startsWith("sip:")) {
            str = str.replaceFirst("sip:", "");
        } else if (str.startsWith("sips:")) {
            str = str.replaceFirst("sips:", "");
        } else if (str.startsWith("tel:")) {
            str = str.replaceFirst("tel:", "");
        }
        return str;
    }

    static public String formatDisplayName(ChatContact chatContact) {
        return joinName(chatContact.getDisplayName(), chatContact.getFirstName(), chatContact.getLastName(), isLastNameFirst(), true);
    }

    /**
     * Nulls count as empty, and a non-empty display name always wins. With "Ann" and "Lee",
     * last-name-first order gives "Lee, Ann", or "Lee Ann" without the comma, and the default
     * order gives "Ann Lee". When only one part is present, it is returned alone.
     */
    protected static String joinName(String displayName, String firstName, String lastName, boolean isLastNameFirst, boolean includeComma) {
        displayName = (displayName == null) ? "" : displayName;
        firstName = (firstName == null) ? "" : firstName;
        lastName = (lastName == null) ? "" : lastName;
        if (!displayName.isEmpty()) {
            return displayName;
        }
        // Such names are joined last name first, without any separator
        if (StringUtils.isWrittenWithoutSpaces(firstName) || StringUtils.isWrittenWithoutSpaces(lastName)) {
            return lastName + firstName;
        }
        if (!firstName.isEmpty() && !lastName.isEmpty()) {
            if (isLastNameFirst) {
                if (includeComma) {
                    return lastName + ", " + firstName;
                } else {
                    return lastName + " " + firstName;
                }
            } else {
                return firstName + " " + lastName;
            }
        } else if (!firstName.isEmpty()) {
            return firstName;
        } else if (!lastName.isEmpty()) {
            return lastName;
        }
        return "";
    }

    static public String formatDisplayNameOrdered(ChatContact chatContact, boolean includeComma) {
        String name = joinName(chatContact.getDisplayName(), chatContact.getFirstName(), chatContact.getLastName(), isLastNameFirst(), includeComma);
        return applyShortNameOrder(name, chatContact.getFirstName(), chatContact.getLastName());
    }

    /**
     * The user's choice applies only when the configuration lets users choose. Otherwise the
     * configured default is used.
     */
    static public String getShortNameDisplayOrder() {
        if (CallController.getInstance().getUCConfiguration().isShortNameOrderUserSelectable()) {
            return CallController.getInstance().getShortNameOrder();
        } else {
            return CallController.getInstance().getUCConfiguration().getDefaultShortNameOrder();
        }
    }

    /**
     * Nulls count as empty. If one part is missing the other is returned, so the charAt calls
     * below only ever see non-empty names. With "Ann" and "Lee", "firstinit" gives "Ann L", or "L
     * Ann" when the last name comes first. "lastinit" gives "A Lee" or "Lee A". An unknown order
     * returns displayName.
     */
    protected static String applyShortNameOrder(String displayName, String firstName, String lastName) {
        displayName = (displayName == null) ? "" : displayName;
        firstName = (firstName == null) ? "" : firstName;
        lastName = (lastName == null) ? "" : lastName;
        if (lastName.isEmpty() && firstName.isEmpty()) {
            return displayName;
        } else if (lastName.isEmpty()) {
            return firstName;
        } else if (firstName.isEmpty()) {
            return lastName;
        } else if (StringUtils.isWrittenWithoutSpaces(firstName) || StringUtils.isWrittenWithoutSpaces(lastName)) {
            return lastName + firstName;
        }
        String order = getShortNameDisplayOrder();

        if (order.equals("firstinit")) {
            if (isLastNameFirst()) {
                return lastName.charAt(0) + " " + firstName;
            } else {
                return firstName + " " + lastName.charAt(0);
            }
        } else if (order.equals("lastinit")) {
            if (isLastNameFirst()) {
                return lastName + " " + firstName.charAt(0);
            } else {
                return firstName.charAt(0) + " " + lastName;
            }
        } else if (order.equals("firstonly")) {
            return firstName;
        } else if (order.equals("lastonly")) {
            return lastName;
        } else {
            return displayName;
        }
    }

    /**
     * Only the exact value "last" selects last-name-first. Null, empty or any other value means
     * first name first.
     */
    static public boolean isLastNameFirst() {
        UcConfiguration ucConfiguration = CallController.getInstance().getUCConfiguration();
        String order;
        if (ucConfiguration.isNameDisplayOrderUserSelectable()) {
            order = CallController.getInstance().getNameDisplayOrder();
        } else {
            order = ucConfiguration.getDefaultNameDisplayOrder();
        }
        if (TextUtils.isEmpty(order)) {
            return false;
        }
        return order.equals("last");
    }

    static public int getDimensionPixelOffset(Context context, int resId) {
        return context.getResources().getDimensionPixelOffset(resId);
    }

    /**
     * Convert from given dips to actual pixels.
     */
    static public int dpToPx(Context context, double dipValue) {
        // Rounds up, so 3 dp at density 1.5 is 4.5 px and becomes 5.
        return (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (float) dipValue, context.getResources().getDisplayMetrics()));
    }

    /**
     * From Lollipop on, the drawable is wrapped before tinting, so callers must use the returned
     * object rather than one they loaded themselves.
     */
    static public Drawable tintDrawable(Context context, int drawableRes, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        } else {
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable, color);
        }
        return drawable;
    }

    static public Drawable tintDrawableByColorRes(Context context, int drawableRes, int colorRes) {
        return tintDrawable(context, drawableRes, ContextCompat.getColor(context, colorRes));
    }

    /**
     * The view only supplies the window token that tells the input method which window to act on.
     */
    static public void hideKeyboard(Context context, View view) {
        if (context == null || view == null) return;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Checks if the device has telephony enabled.
     */
    public static boolean hasTelephony(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

}
