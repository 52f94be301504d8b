/*
 * Reserves room under each qualifying row in getItemOffsets and paints the divider into that room
 * in onDraw, both deciding through hasDivider so space and line always match. The drawable forms
 * take the thickness from the drawable, the colour form from a dimension resource. Only the colour
 * form sets headerHeight; the others keep 0 and draw at any height.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.belrito.iris.adapter.ItemSelectionCallback;

/**
 * Draws a divider below each row. With an adapter that is an ItemSelectionCallback, rows it
 * reports as not selectable (headers, shortcuts) get none. The colour form draws a band of the
 * given height that stays out of the top headerHeight pixels, where a pinned header sits.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int size;
    private RecyclerView.Adapter adapter;
    private int headerHeight;

    public DividerItemDecoration(Context context, int drawableRes) {
        divider = ContextCompat.getDrawable(context, drawableRes);
        // getIntrinsicHeight is -1 for a drawable with no intrinsic size; the floor keeps the gap
        // at least 1 px.
        size = Math.max(divider.getIntrinsicHeight(), 1);
    }

    public DividerItemDecoration(Context context, int drawableRes, RecyclerView.Adapter adapter) {
        this(context, drawableRes);
        this.adapter = adapter;
    }

    public DividerItemDecoration(Context context, int colorRes, int dimenRes, int headerHeight) {
        divider = new ColorDrawable(ContextCompat.getColor(context, colorRes));
        size = context.getResources().getDimensionPixelSize(dimenRes);
        this.headerHeight = headerHeight;
    }

    private boolean hasDivider(View child, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(child);
        // A row being removed or not yet bound has no adapter position and gets neither space nor
        // line.
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        // Without an adapter, as in the colour form, or with one that is not an
        // ItemSelectionCallback, every positioned row has a divider.
        return !(adapter instanceof ItemSelectionCallback)
                || ((ItemSelectionCallback) adapter).isSelectable(child, position);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (hasDivider(view, parent)) {
            outRect.bottom = size;
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(child, parent)) {
                continue;
            }
            // Adding the translation keeps the line with its row while an item animation moves it.
            int top = child.getBottom() + (int) child.getTranslationY();
            // Example: with headerHeight 48, a row whose bottom is at 30 px gets no line, so none
            // shows over the pinned header.
            if (top < headerHeight) {
                continue;
            }
            divider.setBounds(left, top, right, top + size);
            divider.draw(canvas);
        }
    }
}
