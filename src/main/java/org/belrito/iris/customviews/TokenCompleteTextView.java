package org.belrito.iris.customviews;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Text field that turns completed entries into token views: the served TokenAutoComplete widget
 * (com.splitwise:tokenautocomplete) under the name the app uses. TokenListener and TokenClickStyle
 * are its nested types.
 */
public abstract class TokenCompleteTextView<T> extends com.tokenautocomplete.TokenCompleteTextView<T> {

    public TokenCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
