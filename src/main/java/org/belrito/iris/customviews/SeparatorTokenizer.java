/*
 * Splits the text of a MultiAutoCompleteTextView into tokens at any of a configurable set of
 * separator characters, a comma by default. findTokenStart and findTokenEnd find the token around
 * the cursor, and terminateToken appends the default separator and a space after a completed token
 * unless one is already there.
 */
package org.belrito.iris.customviews;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;

public class SeparatorTokenizer implements MultiAutoCompleteTextView.Tokenizer {
    ArrayList<Character> separators;

    SeparatorTokenizer() {
        separators = new ArrayList<Character>(1);
        separators.add(',');
    }

    SeparatorTokenizer(char[] charray) {
        this.separators = new ArrayList<Character>(charray.length);
        for (char c : charray) {
            this.separators.add(c);
        }
    }

    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        int i = cursor;

        // Example: in "a, bc" with the cursor at 5, the scan stops at index 2 after the comma, and
        // skipping the space gives a start of 3.
        while (i > 0 && !separators.contains(text.charAt(i - 1)))
            i--;
        while (i < cursor && text.charAt(i) == ' ')
            i++;

        return i;
    }

    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        int i = cursor;
        int len = text.length();

        while (i < len) {
            if (separators.contains(text.charAt(i))) {
                return i;
            } else {
                i++;
            }
        }

        return len;
    }

    @Override
    public CharSequence terminateToken(CharSequence text) {
        int i = text.length();

        while (i > 0 && text.charAt(i - 1) == ' ') {
            i--;
        }
        // Trailing spaces are ignored here, so "a, " already counts as terminated and comes back
        // unchanged.
        if (i > 0 && separators.contains(text.charAt(i - 1))) {
            return text;
        } else {

            // A leading space separator is passed over when another exists, so the appended text
            // is not just two spaces; an empty separator list makes get(0) throw.
            char defaultSeparator = (separators.size() > 1 && separators.get(0) == ' ') ? separators.get(1) : separators.get(0);

            String separator = defaultSeparator + " ";

            if (text instanceof Spanned) {
                SpannableString sp = new SpannableString(text + separator);
                // Copies the original spans onto the new string at the same offsets so they
                // survive the appended separator.
                TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
                        Object.class, sp, 0);
                return sp;
            } else {
                return text + separator;
            }
        }
    }
}
