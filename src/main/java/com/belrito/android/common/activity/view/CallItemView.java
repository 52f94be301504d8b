/*
 * Shows one call or contact as a row with name, number, an on-hold state label and an avatar.
 * setCall and setContact fill the current name, number and state fields. Both then call
 * updateViews, which writes those fields into the views found by initView. The getters return the
 * last values set.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.theme.ContactUtils;
import com.belrito.android.theme.StateDrawables;

import org.belrito.app.ui.R;

public class CallItemView extends LinearLayout {
    private TextView nameView;
    private TextView mobileView;
    private TextView stateView;
    private ImageView avatarView;
    private String currentName = "";
    private String currentNumber = "";
    /**
     * Code 3 is the only state that shows the on-hold label. The field starts at 3 and setCall
     * never changes it, so a call row shows on-hold unless setContact set another state earlier.
     */
    private int stateCode = 3;

    public CallItemView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {

        // Inflating with attachToRoot true adds the row's children to this view, so the
        // findViewById lookups below search them.
        LayoutInflater.from(context).inflate(R.layout.call_background_item, this, true);
        this.setBackground(StateDrawables.overlayDrawable(context));

        nameView = (TextView) this.findViewById(R.id.name);
        mobileView = (TextView) this.findViewById(R.id.mobile);
        stateView = (TextView) this.findViewById(R.id.state);
        avatarView = (ImageView) this.findViewById(R.id.avatar_view);
    }

    public String getCurrentName() {
        return currentName;
    }

    public String getCurrentNumber() {
        return currentNumber;
    }

    public void setCall(Call call) {

        this.setTag(call.getId());
        // The room-call name wins when present. Otherwise the call's display name is used, and the
        // flag stays false so the avatar is loaded.
        currentName = CallController.getInstance().getRoomCallName(call);
        // Only the user part of the display number is stored and shown, as setContact also does.
        currentNumber = ContactUtils.getUserPart(call.getDisplayNumber());
        boolean shouldShow = false;

        if (!TextUtils.isEmpty(currentName)) {
            shouldShow = true;
        } else {
            currentName = call.getDisplayName();
        }

        updateViews(shouldShow);

    }

    public void setContact(String name, String number, int state) {
        currentName = name;
        currentNumber = ContactUtils.getUserPart(number);
        stateCode = state;

        // Contacts always show the avatar, because the flag passed is false.
        updateViews(false);
    }

    private void updateViews(boolean shouldShowImage) {
        nameView.setText(currentName);
        mobileView.setText(currentNumber);

        if (stateCode != 3) {
            stateView.setText("");
        } else {
            stateView.setText(R.string.onhold_uppercase);
        }

        // True hides the avatar. False shows it and asks CallController to load an image for the
        // current name and number.
        if (shouldShowImage) {
            avatarView.setVisibility(View.GONE);
        } else {
            avatarView.setVisibility(View.VISIBLE);
            CallController.getInstance().displayImage(currentName, currentNumber, avatarView);
        }
    }
}
