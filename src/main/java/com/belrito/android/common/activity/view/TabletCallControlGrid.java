/*
 * Tablet call control bar with an end-call button and five fixed buttons taken from the inflated
 * layout. CallFunctionManager's first row goes to the base class's populateButtons. The overridden
 * addButton fills the first four fixed buttons by position, and the fifth is always set up as the
 * overflow button. initButtons repeats that setup, and setOnClickListener routes clicks from all
 * six buttons to one listener.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;

import com.belrito.android.common.feature.CallFunctionManager;

import org.belrito.app.ui.R;

public class TabletCallControlGrid extends CallControlGridBase {

    private CallControlGridButton firstButton;
    private CallControlGridButton secondButton;
    private CallControlGridButton thirdButton;
    private CallControlGridButton fourthButton;
    private CallControlGridButton fifthButton;

    public TabletCallControlGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        LayoutInflater.from(context).inflate(R.layout.tablet_call_control_grid, this, true);
        primaryButton = (ImageButton) this.findViewById(R.id.btn_endcall);
        // Code 14 tags end call, as in the phone grid.
        primaryButton.setTag(14);

        firstButton = (CallControlGridButton) this.findViewById(R.id.button1);
        secondButton = (CallControlGridButton) this.findViewById(R.id.button2);
        thirdButton = (CallControlGridButton) this.findViewById(R.id.button3);
        fourthButton = (CallControlGridButton) this.findViewById(R.id.button4);
        fifthButton = (CallControlGridButton) this.findViewById(R.id.button5);

        // Must follow the lookups above, because it writes into the fixed buttons.
        setupOverflowButton();
    }

    private void setupOverflowButton() {
        super.populateButtons(CallFunctionManager.getInstance().getRowOne());
        // addButton never fills slot 5, so the fifth button always ends up as overflow, with code
        // 13, no text and the more-options description.
        fifthButton.setFocusable(true);
        fifthButton.updateAll(R.drawable.incall_overflow, false, 13, -1, R.string
                .accessibility_moreoptions, R.id.video_call_control_overflow);
    }

    @Override
    protected void addButton(int numberAdded, int id, int iconResId, int titleResId, int tag, boolean isSelected,
                             int textResId, int descriptionId) {

        CallControlGridButton button = null;

        // numberAdded picks the slot. 1 to 4 map to the fixed buttons, while 5 and any other value
        // leave button null, so nothing is stored.
        switch (numberAdded) {
            case 1:
                button = firstButton;
                break;
            case 2:
                button = secondButton;
                break;
            case 3:
                button = thirdButton;
                break;
            case 4:
                button = fourthButton;
                break;
            case 5:
                break;
        }

        if (button != null) {
            // Only code 18 is made focusable here; the phone grid also does this for 13.
            if (tag == 18) {
                button.setFocusable(true);
            }
            // Updates an existing view in place instead of creating one, so repeated setups add no
            // views.
            button.updateAll(iconResId, isSelected, tag, textResId, descriptionId, titleResId);
            buttons.put(id, button);
        }
    }

    @Override
    public void initButtons() {
        // Repeats the constructor's setup, refreshing the fixed buttons without rebuilding views.
        setupOverflowButton();
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        primaryButton.setOnClickListener(listener);
        firstButton.setOnClickListener(listener);
        secondButton.setOnClickListener(listener);
        thirdButton.setOnClickListener(listener);
        fourthButton.setOnClickListener(listener);
        fifthButton.setOnClickListener(listener);
    }

}
