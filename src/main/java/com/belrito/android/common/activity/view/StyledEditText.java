/*
 * Edit text that applies a shared look when built from code: a focus background, the primary call
 * text color, equal medium padding on all four sides, and wrap-content layout params with no
 * margins.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.belrito.android.theme.StateDrawables;

import org.belrito.app.ui.R;

/**
 * Shared template for application {@code EditTexts}.
 */

public class StyledEditText extends AppCompatEditText {

    public StyledEditText(Context context) {
        super(context);
        applyStyle(context);
    }

    private void applyStyle(Context context) {
        this.setBackground(StateDrawables.focusDrawable(context));
        this.setTextColor(ContextCompat.getColor(context, R.color.CallPrimaryText));
        int padding = this.getResources().getDimensionPixelOffset(R.dimen.viewOffsetMedium);
        this.setPadding(padding, padding, padding, padding);

        // Set margins
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        this.setLayoutParams(layoutParams);
    }

}
