/*
 * Inflates a mute button layout into itself, tints its icon with state-based text colors, and uses
 * setToggle to switch the bar under the icon between a tinted drawable and a fixed underbar
 * resource.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.belrito.android.theme.StateDrawables;

import org.belrito.android.common.R;

public class CurrentCallMuteButton extends RelativeLayout {
    private TintableImageView icon;
    private View toggleView;

    public CurrentCallMuteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must be assigned before bindViews, because bindViews reads this field to tint the icon.
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.current_call_mute_button, this, true);
        bindViews();
    }

    private void bindViews() {
        icon = (TintableImageView) findViewById(R.id.icon);
        icon.setColorFilter(StateDrawables.textColors(context));
        toggleView = findViewById(R.id.toggle);
    }

    /**
     * true shows the tinted background; false restores the plain underbar drawable.
     */
    public void setToggle(boolean toggle) {
        if (toggle) {
            toggleView.setBackground(StateDrawables.tintedDrawable(context));
        } else {
            toggleView.setBackgroundResource(R.drawable.current_call_button_underbar);
        }
    }

    private Context context;
}
