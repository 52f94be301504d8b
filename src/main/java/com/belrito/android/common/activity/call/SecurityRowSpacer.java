package com.belrito.android.common.activity.call;

import android.view.View;
import android.view.ViewGroup;

import org.belrito.android.common.R;

/**
 * Keeps a spacer as tall as the call screen's security row (incallSecurityFragmentContainer),
 * which stands over the top of the call screen and grows with its recording controls, so the
 * views laid out below the spacer show below the row. The row is looked up in the spacer's window
 * while the spacer is attached; without a row the spacer keeps its height.
 */
class SecurityRowSpacer implements View.OnAttachStateChangeListener, View.OnLayoutChangeListener, Runnable {
    private final View spacer;
    private View row;

    SecurityRowSpacer(View spacer) {
        this.spacer = spacer;
        spacer.addOnAttachStateChangeListener(this);
        if (spacer.isAttachedToWindow()) {
            onViewAttachedToWindow(spacer);
        }
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        row = view.getRootView().findViewById(R.id.incallSecurityFragmentContainer);
        if (row != null) {
            row.addOnLayoutChangeListener(this);
            spacer.post(this);
        }
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        if (row != null) {
            row.removeOnLayoutChangeListener(this);
            row = null;
        }
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
            int oldRight, int oldBottom) {
        // Applied after the layout pass, which the new height lays out again.
        spacer.post(this);
    }

    @Override
    public void run() {
        ViewGroup.LayoutParams params = spacer.getLayoutParams();
        if (row != null && params.height != row.getHeight()) {
            params.height = row.getHeight();
            spacer.setLayoutParams(params);
        }
    }
}
