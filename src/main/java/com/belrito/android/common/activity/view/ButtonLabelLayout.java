/*
 * Lays out a button's icon and text label side by side or stacked, and on tablets switches between
 * the two from the view's own height. onSizeChanged decides the orientation and calls
 * setHorizontal, which sets the orientation of the inner button_label row, the left padding of
 * textLabel and iconView, and which label pieces are shown. It then posts a layout request through
 * handler.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.theme.ContactUtils;

import org.belrito.app.ui.R;

public class ButtonLabelLayout extends RelativeLayout {

    private TextView textLabel;
    private TintableImageView iconView;
    private TextView primaryLabel;
    private RelativeLayout labelContainer;
    private Context context;
    private CharSequence label;

    Handler handler;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // On tablets, switch the orientation whenever the height changes.
        if (CallController.getInstance().isTabletSpecific()) {
            // Only a change in height triggers a switch; a change in width alone keeps the current
            // orientation.
            if (oldh - h != 0) {
                // Stacks vertically when the new height exceeds the two label rows' combined
                // height. For example, h=120 with heights 48 and 40 (sum 88) gives vertical, while
                // h=80 gives horizontal.
                setHorizontal(h > (primaryLabel.getHeight() +
                        labelContainer.getHeight()) ? false : true);
            }
        }
    }

    public void setHorizontal(boolean horizontal) {

        LinearLayout buttonLabel = (LinearLayout) this.findViewById(R.id.button_label);

        if (horizontal) {
            buttonLabel.setOrientation(LinearLayout.HORIZONTAL);

            textLabel.setPadding(ContactUtils.getDimensionPixelOffset(context, R.dimen.viewOffsetMedium), 0, 0, 0);
            iconView.setPadding(ContactUtils.getDimensionPixelOffset(context, R.dimen.viewOffsetMedium), 0, 0, 0);

            // In horizontal mode a null or empty label removes the container from layout. A
            // non-empty label keeps whatever visibility it had before.
            if (TextUtils.isEmpty(label)) {
                labelContainer.setVisibility(View.GONE);
            }
        } else {
            buttonLabel.setOrientation(LinearLayout.VERTICAL);

            textLabel.setPadding(0, 0, 0, 0);
            iconView.setPadding(0, 0, 0, 0);

            // A null label keeps the container's space but hides it. An empty non-null string
            // takes neither branch, so the container keeps its earlier visibility.
            if (label == null) {
                labelContainer.setVisibility(View.INVISIBLE);
            }

            if (!TextUtils.isEmpty(label)) {
                labelContainer.setVisibility(View.VISIBLE);

                // Only the exact text "vm" shows the icon in place of the text; any other
                // non-empty label shows the text.
                if (label.equals("vm")) {
                    textLabel.setVisibility(View.GONE);
                    iconView.setVisibility(View.VISIBLE);
                } else {
                    textLabel.setVisibility(View.VISIBLE);
                    iconView.setVisibility(View.GONE);
                }
            }

        }

        // Defers requestLayout to a later message on handler's thread, so it is not issued while
        // the size change is still being handled.
        handler.post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });

    }

    protected ButtonLabelLayout() {
        super(null);
    }

}
