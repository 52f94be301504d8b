package org.belrito.iris.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Column that holds a dial pad screen: display, digits, keypad and call button. In the in-call
 * type (2) the keypad stretches over the height the others leave.
 */
public class DialPadLayout extends LinearLayout {

    public DialPadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setDialPadType(int type) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof Dialpad) {
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                params.height = type == 2 ? 0 : LayoutParams.WRAP_CONTENT;
                params.weight = type == 2 ? 1 : 0;
                child.setLayoutParams(params);
            }
        }
    }
}
