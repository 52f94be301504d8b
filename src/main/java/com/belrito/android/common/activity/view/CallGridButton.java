/*
 * Builds one in-call grid cell from an inflated layout that holds an icon, a title and a toggle
 * marker, with backgrounds from StateDrawables. The constructor inflates the layout, binds the
 * child views, then stores the icon, title, function code and toggle flag. The setters mostly just
 * store values, and updateViews copies that state into the views when the button is attached to a
 * window. setTitle and setDescription also push their text at once by posting to the UI thread, so
 * the context passed in must be an Activity.
 */
package com.belrito.android.common.activity.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belrito.android.theme.StateDrawables;

import org.belrito.common.ui.R;

public class CallGridButton extends RelativeLayout {

    private Context context;
    private String title;
    private String description = "";
    private StateListDrawable icon;
    private boolean toggle;
    /**
     * Function code handed back to callers through getFunction; it is -1 until set.
     */
    private int function = -1;

    private ImageView iconView;
    private TextView titleView;
    private View toggleView;

    public CallGridButton(Context context, final int icon, final int title,
                          final int function, final boolean toggle) {
        super(context);

        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching to this makes the layout's children direct children of the button, so
        // bindViews can find them by id right after.
        inflater.inflate(R.layout.incall_grid_button, this, true);

        bindViews();

        setIcon(icon);
        setTitle(title);
        setFunction(function);
        setToggle(toggle);
    }

    @Override
    protected void onAttachedToWindow() {
        // Applies the state stored by the setters, including the toggle flag, which setToggle only
        // stores.
        updateViews();
        super.onAttachedToWindow();
    }

    private void bindViews() {
        iconView = (ImageView) findViewById(R.id.icon);
        titleView = (TextView) findViewById(R.id.title);
        toggleView = findViewById(R.id.toggle);

        toggleView.setBackground(StateDrawables.layeredDrawable(context));
        setBackground(StateDrawables.black10PercentDrawable(context));
    }

    private void updateViews() {
        if (icon == null) {
            // INVISIBLE keeps the slot's space in the layout.
            iconView.setVisibility(View.INVISIBLE);
        } else {
            iconView.setVisibility(View.VISIBLE);
        }
        iconView.setImageDrawable(icon);

        if (title == null) {
            titleView.setVisibility(View.INVISIBLE);
        }
        titleView.setText(title);
        titleView.setContentDescription(title + "\n" + description);

        if (toggle) {
            toggleView.setVisibility(View.VISIBLE);
        } else {
            toggleView.setVisibility(View.INVISIBLE);
        }
    }

    public StateListDrawable getIcon() {
        return icon;
    }

    public void setIcon(final int resid) {
        // -1 keeps the current icon; any other id must resolve to a StateListDrawable or the cast
        // throws.
        if (resid != -1) {
            icon = (StateListDrawable) ContextCompat.getDrawable(context, resid);
        }
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(final int resid) {
        // -1 keeps the previous title but still refreshes the view.
        if (resid != -1) {
            this.title = getResources().getString(resid);
        }
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != titleView) {
                    titleView.setText(title);
                }
            }
        });
    }

    public void setDescription(final int resid) {
        // Unlike the icon and title setters, -1 here clears the description to an empty string.
        if (resid != -1) {
            this.description = getResources().getString(resid);
        } else {
            this.description = "";
        }
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != titleView) {
                    // The accessibility label is the title and the description on separate lines.
                    titleView.setContentDescription(title + "\n" + description);
                }
            }
        });

    }

    public void setToggle(boolean toggle) {
        this.toggle = toggle;
    }

    public int getFunction() {
        return this.function;
    }

    public void setFunction(final int function) {
        this.function = function;
    }

}
