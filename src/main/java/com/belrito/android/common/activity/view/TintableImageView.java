/*
 * Image view that tints its drawable with a color filter. The tint comes either from a state list,
 * picked by the current drawable state, or from a single color. Both start from XML attributes and
 * can be replaced by setColorFilter and setSingleColorFilter. drawableStateChanged reapplies the
 * tint on each state change.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import org.belrito.app.ui.R;

public class TintableImageView extends AppCompatImageView {

    private ColorStateList tintList;
    /**
     * Zero means no single color. readAttributes stores 0 when the attribute is missing, replacing
     * the initial -1.
     */
    private int tintColor = -1;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TintableImageView, defStyleAttr, 0);
        // Null when the attribute is absent.
        tintList = a.getColorStateList(R.styleable.TintableImageView_tintRef);
        tintColor = a.getColor(R.styleable.TintableImageView_tintColor, 0);

        a.recycle();
    }

    public void setColorFilter(ColorStateList colors) {
        this.tintList = colors;
        applyTintList();
    }

    public void setSingleColorFilter(int color) {
        this.tintColor = color;
        applyTintColor();
    }

    @Override
    protected void drawableStateChanged() {

        // A stateful list wins over the single color. A list that is not stateful is skipped here
        // and falls through to the single color.
        if (tintList != null && tintList.isStateful()) {
            applyTintList();
        } else if (tintColor != 0) {
            applyTintColor();
        }

        super.drawableStateChanged();
    }

    private void applyTintList() {
        // A state with no entry in the list falls back to color 0.
        super.setColorFilter(tintList.getColorForState(this.getDrawableState(), 0));
    }

    private void applyTintColor() {
        super.setColorFilter(tintColor);
    }
}
