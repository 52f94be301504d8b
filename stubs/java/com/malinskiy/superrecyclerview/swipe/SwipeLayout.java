package com.malinskiy.superrecyclerview.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for SuperRecyclerView 1.1.4's SwipeLayout (the library is built on the old support
 * library), written on androidx's ViewDragHelper. Its last child is the surface; the children
 * before it lie beyond the surface's right edge and are pulled in with it when the surface is
 * dragged left (the library's default pull-out mode), so a transparent surface hides none of them.
 */
public class SwipeLayout extends FrameLayout {

    /** Callbacks of one swipe: start, end and each move of the surface, and the finger lifting. */
    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final List<SwipeListener> listeners = new ArrayList<>();
    private final ViewDragHelper dragHelper;
    private boolean swipeEnabled = true;
    private int offset;
    private boolean opened;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                return swipeEnabled && child == getSurfaceView();
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return getDragDistance();
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                // Only the library's default right drag edge in pull-out mode exists here: the
                // surface moves left only, from 0 to minus the widest other child, and there are
                // no other drag edges and no lay-down mode.
                return Math.max(-getDragDistance(), Math.min(0, left));
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                onSurfaceMoved(left);
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                for (SwipeListener listener : new ArrayList<>(listeners)) {
                    listener.onHandRelease(SwipeLayout.this, xvel, yvel);
                }
                boolean open = xvel < 0 || (xvel == 0 && -offset > getDragDistance() / 2);
                dragHelper.settleCapturedViewAt(open ? -getDragDistance() : 0, 0);
                invalidate();
            }
        });
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    public void open(boolean smooth) {
        moveTo(-getDragDistance(), smooth);
    }

    public void close(boolean smooth) {
        moveTo(0, smooth);
    }

    private void moveTo(int left, boolean smooth) {
        View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        if (smooth && dragHelper.smoothSlideViewTo(surface, left, 0)) {
            invalidate();
        } else {
            dragHelper.abort();
            surface.offsetLeftAndRight(left - surface.getLeft());
            onSurfaceMoved(left);
        }
    }

    private View getSurfaceView() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private int getDragDistance() {
        int distance = 0;
        for (int i = 0; i < getChildCount() - 1; i++) {
            distance = Math.max(distance, getChildAt(i).getWidth());
        }
        return distance;
    }

    private void onSurfaceMoved(int left) {
        for (int i = 0; i < getChildCount() - 1; i++) {
            getChildAt(i).offsetLeftAndRight(getWidth() + left - getChildAt(i).getLeft());
        }
        boolean wasMoving = offset != 0 && offset != -getDragDistance();
        int previous = offset;
        offset = left;
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            if (!wasMoving && previous != left) {
                if (opened) {
                    listener.onStartClose(this);
                } else {
                    listener.onStartOpen(this);
                }
            }
            listener.onUpdate(this, left, 0);
        }
        if (left == 0 && opened) {
            opened = false;
            for (SwipeListener listener : new ArrayList<>(listeners)) {
                listener.onClose(this);
            }
        } else if (left != 0 && left == -getDragDistance() && !opened) {
            opened = true;
            for (SwipeListener listener : new ArrayList<>(listeners)) {
                listener.onOpen(this);
            }
        }
    }

    /** Laid out again, as when its list binds it to another item, the row shows closed. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        onSurfaceMoved(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return swipeEnabled && dragHelper.shouldInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipeEnabled) {
            return super.onTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }
}
