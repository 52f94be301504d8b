/*
 * Call control bar for the phone layout: a row of up to five function buttons, plus an end-call
 * button and a transfer-complete button from the inflated layout. The constructor finds and tags
 * the fixed buttons and passes CallFunctionManager's first row to the base class's
 * populateButtons. addButton, overridden here, builds each function button and stores it in
 * buttons. initButtons then places them in the row. setOnClickListener routes clicks from all
 * buttons to one listener, and setTransferTalkFirst swaps the transfer-complete button with the
 * spacers.
 */
package com.belrito.android.common.activity.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.belrito.android.common.feature.CallFunctionManager;

import org.belrito.app.ui.R;

public class PhoneCallControlGrid extends CallControlGridBase {

    private Button transferCompleteButton;
    private View spacerLeft;
    private View spacerRight;

    public PhoneCallControlGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Assigned before initViews, which reads it for the end-call description.
        this.context = context;

        // Inflate the phone layout
        LayoutInflater.from(context).inflate(R.layout.phone_call_control_grid, this, true);

        initViews();

        super.populateButtons(CallFunctionManager.getInstance().getFirstRow());
        initButtons();
    }

    private void initViews() {
        spacerLeft = this.findViewById(R.id.spacer_left);
        spacerRight = this.findViewById(R.id.spacer_right);
        transferCompleteButton = (Button) this.findViewById(R.id.btn_transfer_complete);
        // Fixed buttons get codes as tags: 9 for transfer-complete and 14 for end call.
        transferCompleteButton.setTag(9);

        primaryButton = (ImageButton) this.findViewById(R.id.btn_endcall);
        primaryButton.setTag(14);
        primaryButton.setContentDescription(this.context.getString(R.string.accessibility_endcall));
    }

    @Override
    protected void addButton(int numberAdded, int id, int iconResId, int titleResId, int tag, boolean isSelected,
                             int textResId, int descriptionId) {
        CallControlGridButton button = null;

        // A button is built only when an icon is given; an entry with icon -1 is dropped and not
        // stored.
        if (iconResId != -1) {
            button = new CallControlGridButton(context, iconResId, tag, isSelected, textResId, descriptionId);
        }

        if (button != null) {
            // Codes 18 and 13 are made focusable explicitly.
            if (tag == 18 || tag == 13) {
                button.setFocusable(true);
            }

            button.updateAll(iconResId, isSelected, tag, textResId, descriptionId, titleResId);
            // Stored by id; a repeated id replaces the earlier button.
            buttons.put(id, button);
        }
    }

    @Override
    public void initButtons() {
        ((Activity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {

                int counter = 0;

                LinearLayout dynamicRow = (LinearLayout) findViewById(R.id.dynamic_row);
                // Emptied first, so calling initButtons again does not add a button twice.
                dynamicRow.removeAllViews();

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                // Every button gets the same weight, so they share the row equally.
                layoutParams.weight = 2;

                // MAX 5 buttons
                for (Integer order : buttons.keySet()) {
                    CallControlGridButton ccgb = buttons.get(order);
                    ccgb.setTag(ccgb.getFunction());

                    // Buttons past the fifth in key order get their tag but are not added to the
                    // row.
                    if (counter < 5) {
                        dynamicRow.addView(ccgb, layoutParams);
                        counter++;
                    }
                }
            }
        });
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        transferCompleteButton.setOnClickListener(listener);
        primaryButton.setOnClickListener(listener);

        // Only buttons in the map at this moment get the listener.
        for (Integer i : buttons.keySet()) {
            CallControlGridButton button = buttons.get(i);
            button.setOnClickListener(listener);
        }
    }

    public void setTransferTalkFirst(boolean talkFirst) {
        // Talk-first mode shows the complete button and hides both spacers; otherwise the spacers
        // take its place.
        transferCompleteButton.setVisibility(talkFirst ? VISIBLE : GONE);

        spacerLeft.setVisibility(talkFirst ? GONE : VISIBLE);
        spacerRight.setVisibility(talkFirst ? GONE : VISIBLE);
    }

    public void setTransferEnabled(boolean enabled) {
        transferCompleteButton.setEnabled(enabled);
    }
}
