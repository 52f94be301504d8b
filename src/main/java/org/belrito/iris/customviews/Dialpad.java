/*
 * Builds its twelve buttons once inflation finishes, each tagged with its row and key, and routes
 * every click through one onClick that reads the tag and calls the DialKeyListener. Rows share the
 * height equally and keys share a row's width equally.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Telephone keypad of four rows of three keys. A key press reports its row (0 to 3) and key:
 * 0 to 9 for the digits, 10 for star and 11 for pound.
 */
public class Dialpad extends LinearLayout implements View.OnClickListener {

    public interface DialKeyListener {
        void onTrigger(int row, int key);
    }

    /**
     * Key codes in layout order; 10 and 11 are labelled * and #, so the bottom row reads *, 0, #.
     */
    private static final int[][] KEYS = {{1, 2, 3}, {4, 5, 6}, {7, 8, 9}, {10, 0, 11}};

    private DialKeyListener listener;

    public Dialpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int row = 0; row < KEYS.length; row++) {
            LinearLayout rowView = new LinearLayout(getContext());
            for (int key : KEYS[row]) {
                Button button = new Button(getContext());
                button.setText(key == 10 ? "*" : key == 11 ? "#" : String.valueOf(key));
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                button.setGravity(Gravity.CENTER);
                // The tag carries row and key, so one listener serves every button.
                button.setTag(new int[]{row, key});
                button.setOnClickListener(this);
                // Width 0 with weight 1 splits each row into three equal keys; the rows split the
                // height the same way.
                rowView.addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            }
            addView(rowView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
    }

    public void setOnDialKeyListener(DialKeyListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        int[] rowAndKey = (int[]) v.getTag();
        // Clicks before a listener is set are ignored.
        if (listener != null) {
            listener.onTrigger(rowAndKey[0], rowAndKey[1]);
        }
    }
}
