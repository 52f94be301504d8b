/*
 * Keeps an opened flag and moves the view by translation: openLayer puts a hidden layer one full
 * size past its edge, shows it and slides it to 0, while closeLayer slides it back out and hides
 * it when the move ends. The listener hears at the start of each move and again at its end,
 * whether smooth or at once. A call that would not change the state returns without any callback.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Panel that slides in from the edge it sticks to and out again. It starts closed (hidden). Any
 * stick value other than right (-1), left (-2) or top (-3) slides it from the bottom.
 */
public class SlidingLayer extends FrameLayout {

    public static final int STICK_TO_RIGHT = -1;
    public static final int STICK_TO_LEFT = -2;
    public static final int STICK_TO_TOP = -3;
    public static final int STICK_TO_BOTTOM = -4;

    /**
     * Callbacks in the order they happen: opening, closing, opened, closed.
     */
    public interface SlidingLayerListener {
        void adjustWindowSize();

        void dismissOrReturnHome();

        void canUpdateLandingPage();

        void onLayerClosed();
    }

    private int stickTo = STICK_TO_BOTTOM;
    private boolean opened;
    private SlidingLayerListener listener;

    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Invisible rather than gone, so the layer is still laid out and offsetX and offsetY have
        // a size to use before the first open.
        setVisibility(View.INVISIBLE);
    }

    public void setStickTo(int stickTo) {
        this.stickTo = stickTo;
    }

    public void setSlidingLayerListener(SlidingLayerListener listener) {
        this.listener = listener;
    }

    public boolean isOpened() {
        return opened;
    }

    public void openLayer(boolean smooth) {
        if (opened) {
            return;
        }
        // Set before any callback or slide, so slide and onSlideEnd read the new state.
        opened = true;
        if (listener != null) {
            listener.adjustWindowSize();
        }
        // Only a hidden layer is first moved past its edge; a visible one, e.g. reopened while
        // closing, slides from where it stands.
        if (getVisibility() != View.VISIBLE) {
            setTranslationX(offsetX());
            setTranslationY(offsetY());
            setVisibility(View.VISIBLE);
        }
        slide(smooth);
    }

    public void closeLayer(boolean smooth) {
        if (!opened) {
            return;
        }
        opened = false;
        if (listener != null) {
            listener.dismissOrReturnHome();
        }
        slide(smooth);
    }

    // Closed, the layer sits one full size beyond its edge.
    private float offsetX() {
        return stickTo == STICK_TO_RIGHT ? getWidth() : stickTo == STICK_TO_LEFT ? -getWidth() : 0;
    }

    private float offsetY() {
        // Example: stuck to the top with a height of 400, the closed layer sits at y = -400;
        // bottom or any unknown value puts it at +400.
        return stickTo == STICK_TO_TOP ? -getHeight()
                : stickTo == STICK_TO_RIGHT || stickTo == STICK_TO_LEFT ? 0 : getHeight();
    }

    private void slide(boolean smooth) {
        float x = opened ? 0 : offsetX();
        float y = opened ? 0 : offsetY();
        // Cancelling stops a running slide, whose end action then does not run, so a close
        // reversed by an open never hides the layer.
        animate().cancel();
        if (smooth) {
            animate().translationX(x).translationY(y).withEndAction(new Runnable() {
                @Override
                public void run() {
                    onSlideEnd();
                }
            });
        } else {
            setTranslationX(x);
            setTranslationY(y);
            // Without animation the end step runs at once, so listeners still get both callbacks.
            onSlideEnd();
        }
    }

    private void onSlideEnd() {
        if (opened) {
            if (listener != null) {
                listener.canUpdateLandingPage();
            }
        } else {
            setVisibility(View.INVISIBLE);
            if (listener != null) {
                listener.onLayerClosed();
            }
        }
    }
}
