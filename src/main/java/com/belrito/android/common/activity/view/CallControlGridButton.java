package com.belrito.android.common.activity.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belrito.android.theme.StateDrawables;

import org.belrito.android.common.R;

/**
 * One grid cell showing an icon, a badge and a toggle indicator. function holds the feature code
 * and stays -1 until it is set.
 */
public class CallControlGridButton extends RelativeLayout {
    private ImageView iconView;
    private TextView badgeView;
    private View toggleView;
    private StateListDrawable icon;
    private boolean toggle;
    private int badgeCount = 0;
    private int function = -1;
    private String description = "";
    private String title = "";
    private Context context;

    /**
     * This constructor does not refresh the views. They show the field values only after
     * updateAll, updateState or setBadgeCount.
     */
    public CallControlGridButton(Context context, int iconRes,
                                 int feature, boolean toggle,
                                 int titleRes, int descriptionRes) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.call_control_grid_button, this, true);
        bindViews();
        this.setIcon(iconRes);
        this.setFunction(feature);
        this.setToggle(toggle);
        this.setTitle(titleRes);
        this.setDescription(descriptionRes);
    }


    public CallControlGridButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // context must be assigned before readAttributes and bindViews, because both read the
        // field.
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.call_control_grid_button, this, true);
        readAttributes(attrs);
        bindViews();
        this.refreshOnUiThread();
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CallControlGridButton, 0, 0);
        // The cast needs buttonIcon to be a state-list drawable, or it throws ClassCastException.
        // If the attribute is absent, icon is null and the image gets hidden.
        icon = (StateListDrawable) attributes.getDrawable(R.styleable.CallControlGridButton_buttonIcon);
        toggle = attributes.getBoolean(R.styleable.CallControlGridButton_buttonIsToggle, false);
        attributes.recycle();
    }

    private void bindViews() {
        iconView = (ImageView) findViewById(R.id.icon);
        badgeView = (TextView) findViewById(R.id.badge);
        toggleView = findViewById(R.id.toggle);
        toggleView.setBackground(StateDrawables.layeredDrawable(context));
        setBackground(StateDrawables.transparentDrawable(context));
    }

    /**
     * Stores the bare title, then sets the full text to the title plus "\n" and the description
     * when one exists, e.g. "Audio source\nBluetooth". A null argument throws
     * NullPointerException.
     */
    @Override
    public void setContentDescription(CharSequence contentDescription) {
        title = contentDescription.toString();
        super.setContentDescription(contentDescription + (TextUtils.isEmpty(getDescription()) ? "" : "\n" + getDescription()));
    }

    /**
     * An argument of -1 keeps the current icon, title, description or id. The feature is also
     * stored as the tag, which setButtonEnabled and setButtonSelected use to find this button.
     */
    public void updateAll(int iconRes, boolean toggle, int feature, int titleRes, int descriptionRes, int id) {
        setIcon(iconRes);
        setToggle(toggle);
        setFunction(feature);
        setTag(feature);
        if (titleRes != -1)
            setTitle(titleRes);
        if (descriptionRes != -1)
            setDescription(descriptionRes);
        if (id != -1)
            setId(id);
        refreshOnUiThread();
    }

    /**
     * Same -1 rules as updateAll. The function is left unchanged.
     */
    public void updateState(int icon, boolean toggle, int titleRes, int descriptionRes) {
        setIcon(icon);
        setToggle(toggle);
        if (titleRes != -1)
            setTitle(titleRes);
        if (descriptionRes != -1)
            setDescription(descriptionRes);
        refreshOnUiThread();
    }


    /**
     * context must be an Activity, or the cast throws ClassCastException. Posting the work lets
     * callers on any thread change state.
     */
    private void refreshOnUiThread() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateViews();
            }
        });
    }

    private void updateViews() {
        if (icon == null) {
            iconView.setVisibility(View.INVISIBLE);
        }
        iconView.setImageDrawable(icon);
        String badgeContentDescriptionAddendum = "";
        // The badge text is set even when the count is 0. Only a count of 1 or more adds the
        // spoken addendum, which uses the singular chat string for 1 and the plural for anything
        // else.
        badgeView.setText(badgeCount + "");
        if (badgeCount != 0) {
            badgeView.setVisibility(View.VISIBLE);
            if (badgeCount >= 1) {
                badgeContentDescriptionAddendum = "\n" + context.getString(R.string.accessibility_count_unread_items, badgeCount + "", badgeCount == 1 ? context.getString(R.string.accessibility_chat) : context.getString(R.string.accessibility_chats));
            }

            badgeView.setContentDescription(badgeContentDescriptionAddendum);
        } else {
            badgeView.setVisibility(View.INVISIBLE);
            badgeView.setContentDescription("");
        }

        if (toggle) {
            toggleView.setVisibility(View.VISIBLE);
        } else {
            toggleView.setVisibility(View.INVISIBLE);
        }

        this.setContentDescription(title);
    }

    public StateListDrawable getIcon() {
        return icon;
    }

    /**
     * -1 leaves the icon unchanged. The drawable must be a state-list drawable, or the cast throws
     * ClassCastException.
     */
    private void setIcon(int iconRes) {
        if (iconRes != -1) {
            this.icon = (StateListDrawable) ContextCompat.getDrawable(context, iconRes);
        }
    }

    public void setBadgeCount(int badgeCount) {
        this.badgeCount = badgeCount;
        this.refreshOnUiThread();
    }


    private void setToggle(boolean toggle) {
        this.toggle = toggle;
    }

    public int getFunction() {
        return function;
    }

    private void setFunction(int feature) {
        this.function = feature;
    }

    public String getTitle() {
        return title;
    }

    /**
     * titleRes must be a valid string resource. Only updateAll and updateState guard against -1.
     */
    private void setTitle(int titleRes) {
        this.title = context.getString(titleRes);
    }

    public String getDescription() {
        return description;
    }

    /**
     * -1 clears the description.
     */
    private void setDescription(int descriptionRes) {
        if (descriptionRes == -1) {
            this.description = "";
        } else {
            this.description = context.getString(descriptionRes);
        }
    }
}
