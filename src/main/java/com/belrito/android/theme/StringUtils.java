package com.belrito.android.theme;

import android.telephony.PhoneNumberUtils;

/**
 * String helpers for names and phone numbers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * The same phone number, written with or without separators or a country prefix.
     */
    public static boolean numbersMatch(String a, String b) {
        return !isEmpty(a) && !isEmpty(b) && PhoneNumberUtils.compare(a, b);
    }

    /**
     * A number against a pattern where 'x' stands for any digit; separators are ignored. For
     * example "*55" matches "*55" and "1xx" matches "123".
     */
    public static boolean matches(String pattern, String number) {
        if (isEmpty(pattern) || isEmpty(number)) {
            return false;
        }
        String p = PhoneNumberUtils.stripSeparators(pattern);
        String n = PhoneNumberUtils.stripSeparators(number);
        if (p.length() != n.length()) {
            return false;
        }
        for (int i = 0; i < p.length(); i++) {
            char c = p.charAt(i);
            if (!((c == 'x' || c == 'X') ? Character.isDigit(n.charAt(i)) : c == n.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A name in a script written without spaces between words (Chinese, Japanese).
     */
    public static boolean isWrittenWithoutSpaces(String name) {
        if (isEmpty(name)) {
            return false;
        }
        Character.UnicodeScript script = Character.UnicodeScript.of(name.codePointAt(0));
        return script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA;
    }
}
